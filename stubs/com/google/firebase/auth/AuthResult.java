// Stand-in for the Firebase Authentication client: the result of a sign-in.
package com.google.firebase.auth;

public class AuthResult {
}

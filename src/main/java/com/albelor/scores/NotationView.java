/*
 * Renders a match's notation as a two-row table, wrestler above opponent, with period names and,
 * while the match is unfinished, the clock. setMatch splits each side's notation on "/" into
 * groups, three per period. prepareView then picks the period-name set, and calculateFrame sums
 * the width that onDraw will use. onMeasure reports that width together with a height fixed in
 * init. calculateFrame and onDraw walk the same groups with the same spacing rules, so a change to
 * one's x-advance must be mirrored in the other or the drawing will be clipped or leave a gap.
 */
package com.albelor.scores;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.albelor.firebasedatamodel.TVMatch;

public class NotationView extends View {

    /**
     * Sizes and gaps are in dp and pass through dpToPixel; EMPTY_PERIOD_SIZE is the width reserved
     * when a period's middle group is blank.
     */
    private final static int NOTATION_TEXT_SIZE = 16;
    private final static int SCORES_TEXT_SIZE = 18;
    private final static int PERIOD_NAMES_TEXT_SIZE = 12;
    private final static int EMPTY_PERIOD_SIZE = 60;
    private final static int VERTICAL_SPACING = 5;
    private final static int SPACING = 5;

    /**
     * Period indices 0 and 3 consume their leading group without drawing or measuring it; index 3
     * is also where the name list starts repeating for extra periods, after the three regulation
     * names.
     */
    private final static int FIRST_PERIOD = 0;
    private final static int REGULATION_PERIODS = 3;
    private final static int SV_PERIOD = 3;

    private TextPaint mNotationPaint;
    private TextPaint mPeriodNamesPaint;
    private TextPaint mScoresPaint;
    private Paint mLinesPaint;
    /**
     * Pixel values computed once in init; mWidth is only set by calculateFrame and stays 0 until a
     * match is set.
     */
    private float mPeriodNamesYOffset;
    private float mWrestlerYOffset;
    private float mOpponentYOffset;
    private float mShortLineYOffset;
    private float mSpacing;
    private float mEmptyPeriodSize;
    private float mPaddingLeft;
    private float mPaddingRight;
    private float mHeight;
    private float mWidth;

    /**
     * setMatch must run before the first draw, because onDraw reads the match and these arrays
     * directly.
     */
    private TVMatch match;
    private String[] mWrestlerNotation;
    private String[] mOpponentNotation;
    private String[] mPeriodNames;

    public NotationView(Context context) {
        super(context);
        init(null, 0);
    }

    public NotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public NotationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        // Set up the paint with which to draw the text.
        mNotationPaint = new TextPaint();
        mNotationPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mNotationPaint.setTextAlign(Paint.Align.LEFT);
        mNotationPaint.setTypeface(Typeface.MONOSPACE);
        mNotationPaint.setTextSize(dpToPixel(NOTATION_TEXT_SIZE));

        mPeriodNamesPaint = new TextPaint();
        mPeriodNamesPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPeriodNamesPaint.setTextAlign(Paint.Align.LEFT);
        mPeriodNamesPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        mPeriodNamesPaint.setTextSize(dpToPixel(PERIOD_NAMES_TEXT_SIZE));

        mScoresPaint = new TextPaint();
        mScoresPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mScoresPaint.setTextAlign(Paint.Align.RIGHT);
        mScoresPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        mScoresPaint.setTextSize(dpToPixel(SCORES_TEXT_SIZE));

        mLinesPaint = new Paint();
        mLinesPaint.setStyle(Paint.Style.STROKE);
        mLinesPaint.setStrokeWidth(dpToPixel(1));

        // compute offsets
        mPeriodNamesYOffset = getPaddingTop() + dpToPixel(PERIOD_NAMES_TEXT_SIZE);
        // Each row's baseline sits one text size plus VERTICAL_SPACING below the previous one; at
        // density 1 with zero padding the baselines are 12, 33 and 54 px, and mHeight is 54.
        mWrestlerYOffset = mPeriodNamesYOffset + dpToPixel(NOTATION_TEXT_SIZE + VERTICAL_SPACING);
        mOpponentYOffset = mWrestlerYOffset + dpToPixel(NOTATION_TEXT_SIZE + VERTICAL_SPACING);

        // The gray separator starts VERTICAL_SPACING below the period-name baseline so it does not
        // cross the name, while the black period-end line runs from the top.
        mShortLineYOffset = mPeriodNamesYOffset + dpToPixel(VERTICAL_SPACING);
        mSpacing = dpToPixel(SPACING);
        mEmptyPeriodSize = dpToPixel(EMPTY_PERIOD_SIZE);

        // Padding is captured once here, so layout uses the padding present when the view was
        // constructed.
        mPaddingLeft = getPaddingLeft();
        mPaddingRight = getPaddingRight();
        mHeight = mOpponentYOffset + getPaddingBottom();
    }

    /**
     * Scales by display density; at density 2.0, 16 dp gives 32 px.
     */
    private float dpToPixel(int dp) {
        Resources r = getResources();
        return dp * r.getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Unequal group counts cannot be paired into rows, so only an error label is drawn.
        if (mWrestlerNotation.length != mOpponentNotation.length) {
            canvas.drawText("Error", mPaddingLeft, mWrestlerYOffset, mNotationPaint);
            return;
        }

        // Integer division drops leftover groups; seven groups give two periods.
        int totalPeriods = mWrestlerNotation.length / 3;
        int overtimePeriodCount = mPeriodNames.length - REGULATION_PERIODS;
        float periodX = 0;
        int notationIndex = 0;

        for (int period = 0; period < totalPeriods; period++) {
            // The first period starts at the left padding; later ones start one spacing after the
            // previous period's end line.
            periodX += period == FIRST_PERIOD ? mPaddingLeft : mSpacing;
            float regularPeriodX = periodX;
            // Periods past the end of the name list cycle through the names from SV onward; with
            // the six college names, period 6 maps to (3 % 3) + 3 = 3, "SV", and period 7 maps to
            // "TB 1st".
            int periodNameIndex = period >= mPeriodNames.length
                    ? ((period - SV_PERIOD) % overtimePeriodCount) + SV_PERIOD
                    : period;
            // draw period name
            canvas.drawText(mPeriodNames[periodNameIndex], periodX, mPeriodNamesYOffset,
                    mPeriodNamesPaint);

            // draw clock if match is in progress
            float periodTextWidth = mPeriodNamesPaint.measureText(mPeriodNames[periodNameIndex]);

            // The clock goes only beside the last period's name, two spacings after the name's
            // measured width.
            if (!match.isCompleted() && period == (totalPeriods - 1)) {
                float clockX = periodX + periodTextWidth + (mSpacing * 2);
                canvas.drawText(match.getClock(), clockX, mPeriodNamesYOffset, mPeriodNamesPaint);
            }

            // Other periods first draw their leading group (index 3 × period) at the period's
            // start, then shift right by its wider side plus two spacings.
            if (period != FIRST_PERIOD && period != SV_PERIOD) {
                float previousDigitGroupWidth = Math.max(mNotationPaint.measureText(mWrestlerNotation[notationIndex]),
                        mNotationPaint.measureText(mOpponentNotation[notationIndex]));
                canvas.drawText(mWrestlerNotation[notationIndex], regularPeriodX, mWrestlerYOffset,
                        mNotationPaint);
                canvas.drawText(mOpponentNotation[notationIndex], regularPeriodX, mOpponentYOffset,
                        mNotationPaint);

                regularPeriodX += previousDigitGroupWidth + (mSpacing * 2);
            }

            notationIndex++;
            // Only the wrestler side is tested: a blank middle group reserves the fixed empty
            // width, and a non-blank one is sized by the wrestler text plus one spacing.
            float digitGroupWidth = mEmptyPeriodSize;
            // check if next digit group is empty
            if (!mWrestlerNotation[notationIndex].isEmpty()) {
                canvas.drawText(mWrestlerNotation[notationIndex], regularPeriodX, mWrestlerYOffset,
                        mNotationPaint);
                canvas.drawText(mOpponentNotation[notationIndex], regularPeriodX, mOpponentYOffset,
                        mNotationPaint);

                digitGroupWidth = mNotationPaint.measureText(mWrestlerNotation[notationIndex]) + mSpacing;
            }
            regularPeriodX += digitGroupWidth;

            // Draw separator
            notationIndex++;
            // The shared line paint is recolored before each line: gray for the separator, black
            // for the period end.
            mLinesPaint.setColor(Color.GRAY);
            canvas.drawLine(regularPeriodX, mShortLineYOffset, regularPeriodX, mHeight, mLinesPaint);

            // Draw score
            regularPeriodX += mSpacing + Math.max(mScoresPaint.measureText(mWrestlerNotation[notationIndex]),
                    mScoresPaint.measureText(mOpponentNotation[notationIndex]));
            // The score paint is right-aligned, so x was first advanced past the wider score and
            // both scores end flush at that edge.
            canvas.drawText(mWrestlerNotation[notationIndex], regularPeriodX, mWrestlerYOffset,
                    mScoresPaint);
            canvas.drawText(mOpponentNotation[notationIndex], regularPeriodX, mOpponentYOffset,
                    mScoresPaint);

            notationIndex++;

            // Draw vertical line to demark the end of the period.
            regularPeriodX += mSpacing;
            mLinesPaint.setColor(Color.BLACK);
            canvas.drawLine(regularPeriodX, 0, regularPeriodX, mHeight, mLinesPaint);

            // The next period begins from this period's end line.
            periodX = regularPeriodX;
        }
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are overridden by the computed frame.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension((int) mWidth, (int) mHeight);
    }

    /**
     * Needs match set first; college matches get six period names, others add "UTB", which changes
     * the overtime cycle length from 3 to 4.
     */
    public void prepareView() {
        // set which period names to use depending on whether it is a college match or not
        if(match.isCollege()) {
            mPeriodNames = new String[] { "1st", "2nd", "3rd", "SV", "TB 1st", "TB 2nd" };
        } else {
            mPeriodNames = new String[] { "1st", "2nd", "3rd", "SV", "TB 1st", "TB 2nd", "UTB" };
        }
        calculateFrame();
    }

    /**
     * Per period this adds a lead-in (left padding or spacing), the leading group plus two
     * spacings except in periods 0 and 3, the middle group plus one spacing or the empty width,
     * and the wider score plus two spacings; right padding closes the total.
     */
    private void calculateFrame() {
        // Unequal sides are drawn as an error label, so only the periods both sides have count.
        int periodCount = Math.min(mWrestlerNotation.length, mOpponentNotation.length) / 3;
        mWidth = 0;
        float maxDigitWidth;
        int notationIndex = 0;

        for (int period = 0; period < periodCount; period++) {
            mWidth += period == FIRST_PERIOD ? mPaddingLeft : mSpacing;

            // add the max digit width from the previous period if period is not the first one or the SV
            if (period != FIRST_PERIOD && period != SV_PERIOD) {
                maxDigitWidth = Math.max(mNotationPaint.measureText(mWrestlerNotation[notationIndex]),
                        mNotationPaint.measureText(mOpponentNotation[notationIndex]));
                mWidth += maxDigitWidth + (mSpacing * 2);
            }
            notationIndex++;

            // Check if next digit is empty for period, add its length otherwise use global constant
            if (!mWrestlerNotation[notationIndex].isEmpty()) {
                mWidth += mNotationPaint.measureText(mWrestlerNotation[notationIndex]) + mSpacing;
            } else {
                mWidth += mEmptyPeriodSize;
            }
            notationIndex++;

            // add score
            mWidth += Math.max(mScoresPaint.measureText(mWrestlerNotation[notationIndex]),
                            mScoresPaint.measureText(mOpponentNotation[notationIndex]))
                    + (mSpacing * 2);
            notationIndex++;
        }
        mWidth += mPaddingRight;

    }

    public TVMatch getMatch() {
        return match;
    }

    public void setMatch(TVMatch match) {
        this.match = match;
        // Underscores become spaces before splitting; String.split drops trailing empty strings,
        // so a notation ending in "/" yields fewer groups.
        this.mWrestlerNotation = match.getWrestler().getNotation().replaceAll("_", " ").split("/");
        this.mOpponentNotation = this.match.getOpponent().getNotation().replaceAll("_", " ").split("/");
        // The arrays must be filled before prepareView measures them; invalidate and requestLayout
        // then redraw and remeasure, since the width can change.
        prepareView();
        invalidate();
        requestLayout();
    }
}

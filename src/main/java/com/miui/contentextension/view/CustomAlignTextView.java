/*
 * Draws its own text with both ends justified when the default locale language is Chinese or
 * English. It uses normal TextView drawing for any other language, or when custom drawing throws.
 * onDraw walks the lines of the TextView's own layout. It justifies each line except the last one
 * and any line ending in a newline, widening the gaps between characters or between
 * space-separated words to fill the padded width. For Spannable text it first collects the
 * CustomUrlSpan ranges into mSpanInfos, so characters inside them are drawn with the link-colored
 * paint.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.miui.contentextension.R;
import com.miui.contentextension.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 支持富文本的JustifyTextView。
 */
public class CustomAlignTextView extends TextView {
    private static final String TAG = "CustomAlignTextView";

    /**
     * 控件是否需要对齐。
     */
    private boolean mIsTextJustify = false;

    /**
     * 控件可执行绘制操作的宽度。
     */
    private int mViewTextWidth;

    /**
     * 保存span所在的位置信息。
     */
    private List<SpanInfo> mSpanInfos;

    /**
     * 用于显示URLSpan的效果。
     */
    private TextPaint mUrlPaint;

    /**
     * Set at the start of each justified draw; the line-drawing helpers read it to decide whether
     * span lookup is needed.
     */
    private boolean mIsSpannable;

    public CustomAlignTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomAlignTextView(Context context) {
        this(context, null);
    }

    public CustomAlignTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * mUrlPaint is a copy of the view paint taken at this point. It keeps that moment's text
     * settings and differs only by the link color.
     */
    private void init() {
        isNeedJustify();
        setTextIsSelectable(false);

        mSpanInfos = new ArrayList<>();
        mUrlPaint = new TextPaint();
        mUrlPaint.set(getPaint());
        mUrlPaint.setColor(getResources().getColor(R.color.settings_feedback_link_color));
    }

    /**
     * 过滤出需要做文本对齐的控件。
     * 目前只处理中文和英文，其它语言可以根据需要进行添加。
     */
    private void isNeedJustify() {
        String language = null;
        try {
            language = Locale.getDefault().getLanguage();
        } catch (Exception e) {
            LogUtils.e(TAG, "init ", e);
        }
        // Any other language, or a failed locale lookup that leaves language null, keeps
        // mIsTextJustify false and the default drawing.
        if ("zh".equals(language) || "en".equals(language)) {
            mIsTextJustify = true;
            // Top gravity matches the custom drawing, which places its first baseline from the top
            // padding.
            setGravity(Gravity.TOP);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        LogUtils.d(TAG, "onDraw");
        if (!mIsTextJustify) {
            super.onDraw(canvas);
        } else {
            try {
                // Width available for text, recomputed on every draw so justification follows the
                // current measured size.
                mViewTextWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                drawTextWithJustify(canvas);
            } catch (Exception e) {
                LogUtils.e(TAG, "drawTextWithJustify ", e);
                // 异常后，用系统原生的绘制方式对文本进行绘制。
                super.onDraw(canvas);
            }
        }
    }

    /**
     * 处理对齐后的文本。
     *
     * @param canvas {@link #onDraw(Canvas)}
     */
    private void drawTextWithJustify(Canvas canvas) {
        TextPaint paint = getPaint();
        // The view's current color and drawable state are copied into the shared paint here,
        // because the justified lines are drawn with that paint through canvas.drawText rather
        // than by TextView's own onDraw.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();

        mIsSpannable = getText() instanceof Spannable;
        if (mIsSpannable) {
            dealWithSpannable();
        }

        String content = getText().toString();
        // The first baseline is top padding plus text size, and each later line moves down by
        // getLineHeight. For example, padding 10 and text size 40 put the first baseline at 50;
        // with a line height of 60, the second is at 110.
        int lineY = (int) (getPaddingTop() + getTextSize());

        Layout layout = getLayout();
        for (int i = 0; i < layout.getLineCount(); i++) {
            int lineStart = layout.getLineStart(i);
            int lineEnd = layout.getLineEnd(i);
            // Line offsets come from the full text, which is why lineStart is passed to the
            // helpers for span lookup.
            String lineString = content.substring(lineStart, lineEnd);

            // Natural width of the line; justification spreads the difference between this and
            // mViewTextWidth.
            float width = StaticLayout.getDesiredWidth(content, lineStart, lineEnd, getPaint());

            if (isLineNeedJustify(lineString)) {
                if (i == layout.getLineCount() - 1) {
                    // 排版为非两端对齐的最后一行
                    drawNonJustifyTextForLine(canvas, lineString, lineY, lineStart);
                } else {
                    // 排版为两端对齐的行
                    drawJustifyTextForLine(canvas, lineString, width, lineY, lineStart);
                }
            } else {
                // 排版为非两端对齐的行
                drawNonJustifyTextForLine(canvas, lineString, lineY, lineStart);
            }

            lineY += getLineHeight();
        }
    }

    /**
     * 绘制需要对齐的行。
     * 英文：按单词分隔，在单词之间分配空白。
     *
     * @param canvas          画布
     * @param lineString      当前行的文本
     * @param lineStringWidth 当前行的宽度
     * @param height          控件文字绘制起点坐标Y
     * @param lineStart       开始行的地址。
     */
    private void drawJustifyTextForLine(Canvas canvas, String lineString, float lineStringWidth, int height, int lineStart) {
        String tmpContent = lineString;
        float lineX = getPaddingLeft();
        // On an indented first line, the two spaces are drawn at natural width and only the rest
        // of the line is justified.
        boolean isFirstLineOfParagraph = isFirstLineOfParagraph(lineString);
        if (isFirstLineOfParagraph) {
            String blank = BLANKS;
            canvas.drawText(blank, lineX, height, getPaint());
            lineX = lineX + StaticLayout.getDesiredWidth(blank, getPaint());
            tmpContent = lineString.substring(blank.length());
        }

        // A line with any Latin letter is spread word by word; other lines are spread character by
        // character.
        boolean isContentABC = isContentABC(tmpContent);
        if (isContentABC) {
            // 使用英文模式--可处理单词边界
            String[] strAry = tmpContent.split(" ");
            float spaceWidth = mViewTextWidth - lineStringWidth;
            if (strAry.length > 1) {
                // Extra space per word gap. With a 300-pixel text width, a 240-pixel line and 4
                // words, each gap gains (300 - 240) / 3 = 20 pixels, on top of the space appended
                // to each word.
                spaceWidth = (mViewTextWidth - lineStringWidth) / (strAry.length - 1);
            }
            for (int i = 0; i < strAry.length; i++) {
                String letter = strAry[i] + " ";
                // Two kinds of word are spread across their own characters instead of as a block:
                // a word containing Chinese characters that is not the last word, and a line that
                // is a single word. Each character, including the appended space, is followed by
                // spaceWidth divided by the word's length.
                if (isContentHanZi(letter) && i < strAry.length - 1 || strAry.length == 1) {
                    float destX = letter.length() > 1 ? spaceWidth / (letter.length() - 1) : spaceWidth;
                    for (int j = 0; j < letter.length(); j++) {
                        String cn = String.valueOf(letter.charAt(j));
                        float cnWid = StaticLayout.getDesiredWidth(cn, getPaint());
                        canvas.drawText(cn, lineX, height, getPaint());
                        lineX = lineX + cnWid + destX;
                    }
                } else {
                    float cnWid = StaticLayout.getDesiredWidth(letter, getPaint());
                    canvas.drawText(letter, lineX, height, getPaint());
                    lineX = lineX + cnWid + spaceWidth;
                }
            }
        } else {
            // Extra space after each character. A 10-character line with a natural width of 280 in
            // a 300-pixel width gets (300 - 280) / 9 ≈ 2.2 pixels after each character.
            float tempX = (mViewTextWidth - lineStringWidth) / (tmpContent.length() - 1);
            for (int j = 0; j < tmpContent.length(); j++) {
                String cn = String.valueOf(tmpContent.charAt(j));
                float cnWid = StaticLayout.getDesiredWidth(cn, getPaint());
                if (mIsSpannable) {
                    // Maps the index in tmpContent back to an offset in the full text. For
                    // example, lineStart 20 with a 12-character line and a removed 2-space indent
                    // maps j = 0 to 20 + 12 - 10 + 0 = 22.
                    drawCharWithSpan(canvas, cn, lineStart + lineString.length() - tmpContent.length() + j, lineX, height);
                } else {
                    canvas.drawText(cn, lineX, height, getPaint());
                }
                lineX = lineX + cnWid + tempX;
            }
        }
    }

    /**
     * 绘制无需对齐的行。
     *
     * @param canvas     画布
     * @param lineString 需要绘制的字符串
     * @param height     控件文字绘制起点坐标Y
     * @param lineStart  开始行的地址。
     */
    private void drawNonJustifyTextForLine(Canvas canvas, String lineString, float height, int lineStart) {
        // Characters are drawn one by one only for spannable, letter-free lines that
        // isContainsSpan accepts. Any other line is drawn with a single drawText call using the
        // view paint.
        if (mIsSpannable && !isContentABC(lineString) && isContainsSpan(lineStart)) {
            // 非英文绘制字符出现span时，需要进行逐个字符处理。
            float lineX = getPaddingLeft();
            int length = lineString.length();
            for (int i = 0; i < length; i++) {
                String cn = String.valueOf(lineString.charAt(i));
                float cnWid = StaticLayout.getDesiredWidth(cn, getPaint());
                drawCharWithSpan(canvas, cn, lineStart + i, lineX, height);
                lineX = lineX + cnWid;
            }
        } else {
            canvas.drawText(lineString, getPaddingLeft(), height, getPaint());
        }
    }

    /**
     * 判断行内是否含有span。
     *
     * @param lineStart 起始行的地址。
     * @return true 表示含有span，否则false。
     */
    private boolean isContainsSpan(int lineStart) {
        if (mIsSpannable) {
            // 处理Spannable
            for (SpanInfo info : mSpanInfos) {
                // A span counts as soon as it ends after the line's start, so spans on later lines
                // also make this true. The result only picks the per-character path, where
                // drawCharWithSpan checks each position exactly.
                if (info.end > lineStart) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 绘制中文和数字。
     *
     * @param canvas   当前控件的画布
     * @param cn       多封装的文本
     * @param position 字符在string的位置
     * @param lineX    绘制的x坐标
     * @param height   绘制的y坐标
     */
    private void drawCharWithSpan(Canvas canvas, String cn, int position, float lineX, float height) {
        boolean isDraw = false;
        for (SpanInfo info : mSpanInfos) {
            // position is an offset in the full text. A character inside [start, end) of a
            // CustomUrlSpan uses mUrlPaint, and the first matching span wins.
            if (info.type == CustomUrlSpan.class && position >= info.start && position < info.end) {
                canvas.drawText(cn, lineX, height, mUrlPaint);
                isDraw = true;
                break;
            }
        }

        if (!isDraw) {
            // 同一控件所有的文字只需要绘制一次，如果是URLSpan，是已经通过不同的paint将其绘制出来了，这里不需要再次绘制。
            canvas.drawText(cn, lineX, height, getPaint());
        }
    }

    /**
     * Rebuilt on every justified draw after clearing the old entries, so span changes show on the
     * next draw without ranges piling up.
     */
    private void dealWithSpannable() {
        // 处理Spannable
        mSpanInfos.clear();
        Spannable spannableText = (Spannable) getText();
        int textLength = getText().length();
        CustomUrlSpan[] urlSpans = spannableText.getSpans(0, textLength, CustomUrlSpan.class);
        for (CustomUrlSpan urlSpan : urlSpans) {
            int start = spannableText.getSpanStart(urlSpan);
            int end = spannableText.getSpanEnd(urlSpan);
            mSpanInfos.add(new SpanInfo(CustomUrlSpan.class, start, end));
        }
    }

    /**
     * 当前行是否是某一段落的第一行。
     *
     * @param lineString 字符串
     * @return true 是某一段落第一行， false 非某一段落第一行。
     */
    private boolean isFirstLineOfParagraph(String lineString) {
        String blank = BLANKS;
        // Requires more than three characters with the first two matching the indent spaces, so a
        // short line such as "  a" is not treated as indented.
        return lineString.length() > 3 && lineString.charAt(0) == blank.charAt(0) && lineString.charAt(1) == blank.charAt(1);
    }

    /**
     * 是否一行是需要满足 两端对齐的要求
     *
     * @param line 一行的文本
     * @return true 满足要求
     */
    private boolean isLineNeedJustify(String line) {
        if (line.length() == 0) {
            return false;
        }
        // An empty line, or one ending in a newline (the end of a paragraph), is drawn without
        // justification.
        return line.charAt(line.length() - 1) != '\n';
    }

    private static final String BLANKS = "  "; // 段首缩进的两个空格

    /**
     * 判断字符串中是否包含字母部分。
     *
     * @param string 字符串。
     * @return true 包含，否则不包含。
     */
    private boolean isContentABC(String string) {
        // True when at least one ASCII letter appears anywhere in the string.
        Pattern pattern = Pattern.compile(".*[a-zA-Z]+.*");
        return pattern.matcher(string).matches();
    }

    /**
     * 判断是否包含中文字符串。
     *
     * @param string 字符串。
     * @return true 包含，否则不包含。
     */
    private boolean isContentHanZi(String string) {
        // Checks for a character in the CJK unified ideograph range U+4E00 to U+9FA5.
        Pattern pattern = Pattern.compile(".*[\\u4e00-\\u9fa5]+.*");
        return pattern.matcher(string).matches();
    }

    /**
     * Record of one span's class and its character range in the full text, filled by
     * dealWithSpannable.
     */
    private class SpanInfo {
        public SpanInfo(Class<?> type, int start, int end) {
            this.type = type;
            this.start = start;
            this.end = end;
        }

        public Class<?> type;
        public int start; // 字符串的start
        public int end; // 字符串的end
    }
}

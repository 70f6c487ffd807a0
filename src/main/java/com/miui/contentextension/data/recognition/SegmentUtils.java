/*
 * Splits a passage into words on the device with the ansj segmenter and appends them to the
 * caller's list as WordBean entries. Each non-blank term becomes one entry, flagged when the
 * following term is blank, so the list records where spaces fell. Blank terms themselves are
 * dropped.
 */
package com.miui.contentextension.data.recognition;

import android.content.Context;
import android.text.TextUtils;

import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.StringUtils;

import java.util.List;

import org.ansj.domain.Term;
import org.ansj.splitWord.analysis.ToAnalysis;
import org.ansj.util.MyStaticValue;

public class SegmentUtils {
    public static void segmentPassageLocally(Context context, String passage, List<WordBean> wordList) {
        if (null == wordList) {
            return;
        }
        // Any exception is logged and swallowed, so the list may hold only the words added before
        // the failure.
        try {

            final String LOG_TAG = "Taplus.SegmentUtils";

            // ansj 5.1.6 loads its dictionaries from its own jar, so it needs no context here.
            List<Term> parse = ToAnalysis.parse(passage).getTerms();
            int termCount = parse.size();

            for (int i = 0; i < termCount; ) {
                final Term currentTerm = parse.get(i);
                final Term nextTerm = (i + 1 < termCount) ? parse.get(i + 1) : null;
                final String currentStr = getOriginStrFromTerm(currentTerm);
                final String nextStr = (nextTerm != null) ? getOriginStrFromTerm(nextTerm) : null;
                // The index advances before the checks so that the continue below still moves on
                // to the next term.
                i++;

                if ((currentStr == null) || (isBlank(currentStr))) continue;
                // Example: terms "a", " ", "b" give a(true), then the blank is skipped, then
                // b(false); the last term has no next term, so its flag is always false.
                if (nextStr != null && (isBlank(nextStr))) {
                    wordList.add(new WordBean(getStrFromTerm(currentTerm), true));
                } else {
                    wordList.add(new WordBean(getStrFromTerm(currentTerm), false));
                }
            }
            LogUtils.e(LOG_TAG, "segment:" + passage + "-segmentResult:" + wordList.toString());
        } catch (Exception ex) {
            LogUtils.e("Taplus.SegmentUtils", "segmentPassageLocally", ex);
        }
    }

    public static String getOriginStrFromTerm(Term term) {
        String originStr = null;
        if ((term != null) && (term.getRealName() != null)) {
            originStr = term.getRealName();
        }
        return originStr;
    }

    /**
     * Unlike getOriginStrFromTerm, this strips and trims the text and returns null when nothing is
     * left.
     */
    public static String getStrFromTerm(Term term) {
        String realStr = null;
        if ((term != null) && (term.getRealName() != null)) {
            String originStr = StringUtils.strip(term.getRealName());
            realStr = ((originStr != null) && !TextUtils.isEmpty(originStr.trim())) ? originStr.trim() : null;
        }
        return realStr;
    }

    /**
     * True for null, for empty text, or for text made only of characters that
     * Character.isWhitespace accepts.
     */
    public static boolean isBlank(CharSequence cs) {
        int strLen;
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}

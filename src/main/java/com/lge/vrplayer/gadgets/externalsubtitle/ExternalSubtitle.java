package com.lge.vrplayer.gadgets.externalsubtitle;

import android.content.Context;
import android.net.Uri;

import com.lge.vrplayer.util.VLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A subtitle file picked in SubtitleSetting, read through the ContentResolver as UTF-8. A file
 * starting with <SAMI> is SAMI, with one language per P class; any other is SubRip, with one
 * unnamed language.
 */
public class ExternalSubtitle {
    private static final String TAG = "ExternalSubtitle";
    private static final Pattern SRT_TIME = Pattern.compile(
            "(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");
    private static final Pattern SAMI_SYNC = Pattern.compile(
            "<sync[^>]*?start\\s*=\\s*[\"']?(\\d+)[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SAMI_P = Pattern.compile(
            "<p[^>]*?class\\s*=\\s*[\"']?([\\w-]+)[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SAMI_BR = Pattern.compile("<br\\s*/?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SAMI_END = Pattern.compile("</body|</sami", Pattern.CASE_INSENSITIVE);

    /**
     * One text shown from mStart until mEnd, in ms of the video.
     */
    private static class Cue {
        final long mStart;
        long mEnd = Long.MAX_VALUE;
        final String mText;

        Cue(long start, String text) {
            mStart = start;
            mText = text;
        }
    }

    /**
     * The SAMI classes, in the order the file first names them; null for SubRip.
     */
    private final String[] mLanguages;
    private final List<List<Cue>> mCues;
    private int mLanguage = 0;

    private ExternalSubtitle(String[] languages, List<List<Cue>> cues) {
        mLanguages = languages;
        mCues = cues;
    }

    /**
     * Null when the file can't be read or holds no cue with text.
     */
    public static ExternalSubtitle load(Context context, Uri uri) {
        String text;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            text = new String(out.toByteArray(), StandardCharsets.UTF_8).replace("\uFEFF", "");
        } catch (IOException | RuntimeException e) {
            VLog.e(TAG, "can't read " + uri, e);
            return null;
        }
        ExternalSubtitle subtitle = text.trim().regionMatches(true, 0, "<SAMI>", 0, 6)
                ? parseSami(text) : parseSrt(text);
        return subtitle.mCues.isEmpty() || subtitle.mCues.get(0).isEmpty() ? null : subtitle;
    }

    /**
     * Blocks split by blank lines: a number, "hh:mm:ss,mmm --> hh:mm:ss,mmm", then the text lines.
     */
    private static ExternalSubtitle parseSrt(String text) {
        List<Cue> cues = new ArrayList<Cue>();
        for (String block : text.replace("\r", "").split("\n\\s*\n")) {
            Matcher m = SRT_TIME.matcher(block);
            if (m.find()) {
                String lines = block.substring(m.end()).trim();
                if (!lines.isEmpty()) {
                    Cue cue = new Cue(time(m, 1), lines);
                    cue.mEnd = time(m, 5);
                    cues.add(cue);
                }
            }
        }
        List<List<Cue>> languages = new ArrayList<List<Cue>>();
        languages.add(cues);
        return new ExternalSubtitle(null, languages);
    }

    private static long time(Matcher m, int group) {
        return Long.parseLong(m.group(group)) * 3600000 + Long.parseLong(m.group(group + 1)) * 60000
                + Long.parseLong(m.group(group + 2)) * 1000 + Long.parseLong(m.group(group + 3));
    }

    /**
     * Each SYNC starts the text of its P classes and ends their earlier cue; a blank text (such as
     * &nbsp;) only ends it, and a SYNC with no P ends the cue of every class.
     */
    private static ExternalSubtitle parseSami(String text) {
        Matcher end = SAMI_END.matcher(text);
        if (end.find()) {
            text = text.substring(0, end.start());
        }
        Map<String, List<Cue>> classes = new LinkedHashMap<String, List<Cue>>();
        Matcher sync = SAMI_SYNC.matcher(text);
        boolean found = sync.find();
        while (found) {
            long start = Long.parseLong(sync.group(1));
            int from = sync.end();
            found = sync.find();
            String body = text.substring(from, found ? sync.start() : text.length());
            Matcher p = SAMI_P.matcher(body);
            if (!p.find()) {
                for (List<Cue> cues : classes.values()) {
                    endCue(cues, start);
                }
                continue;
            }
            boolean more = true;
            while (more) {
                String name = p.group(1);
                int textFrom = p.end();
                more = p.find();
                List<Cue> cues = classes.get(name);
                if (cues == null) {
                    cues = new ArrayList<Cue>();
                    classes.put(name, cues);
                }
                endCue(cues, start);
                String cueText = samiText(body.substring(textFrom, more ? p.start() : body.length()));
                if (!cueText.isEmpty()) {
                    cues.add(new Cue(start, cueText));
                }
            }
        }
        classes.values().removeIf(List::isEmpty);
        return new ExternalSubtitle(classes.keySet().toArray(new String[0]),
                new ArrayList<List<Cue>>(classes.values()));
    }

    private static void endCue(List<Cue> cues, long time) {
        if (!cues.isEmpty() && cues.get(cues.size() - 1).mEnd == Long.MAX_VALUE) {
            cues.get(cues.size() - 1).mEnd = time;
        }
    }

    /**
     * Line breaks come from <br> only; other tags are dropped and the common entities read.
     */
    private static String samiText(String html) {
        String text = SAMI_BR.matcher(html.replaceAll("\\s+", " ")).replaceAll("\n")
                .replaceAll("<[^>]*>", "").replaceAll("(?i)&nbsp;", " ").replaceAll("(?i)&lt;", "<")
                .replaceAll("(?i)&gt;", ">").replaceAll("(?i)&quot;", "\"").replaceAll("(?i)&amp;", "&");
        StringBuilder lines = new StringBuilder();
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) {
                lines.append(lines.length() > 0 ? "\n" : "").append(line.trim());
            }
        }
        return lines.toString();
    }

    /**
     * The SAMI classes, or null for a SubRip file.
     */
    public String[] getLanguages() {
        return mLanguages;
    }

    public int getLanguage() {
        return mLanguage;
    }

    public void setLanguage(int index) {
        mLanguage = index;
    }

    /**
     * The text of the shown language at the position, or "" between cues.
     */
    public String getText(long positionMs) {
        for (Cue cue : mCues.get(mLanguage)) {
            if (cue.mStart <= positionMs && positionMs < cue.mEnd) {
                return cue.mText;
            }
        }
        return "";
    }
}

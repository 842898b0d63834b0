/*
 * Holds a query, its case setting and the match ranges found by the last scan, in ascending start
 * order. query changes the settings and rescans; update rescans after the text changes. next
 * navigates those stored matches by binary search, and replaceAll rewrites whatever source it is
 * given using them, so they must be current for that source.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plain-text code search; regex metacharacters are matched literally. */
final class DesignerCodeSearch
{
    private String query = "";
    private boolean matchCase;
    private List<Match> matches = List.of();

    void query(final String query, final boolean matchCase, final String source)
    {
        this.query = query;
        this.matchCase = matchCase;
        update(source);
    }
    void update(final String source)
    {
        // An empty query clears the matches rather than matching at every position.
        if (this.query.isEmpty()) { this.matches = List.of(); return; }
        // Case-insensitive search also folds Unicode case, not only ASCII.
        final Matcher matcher = Pattern.compile(Pattern.quote(this.query), this.matchCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(source);
        final List<Match> found = new ArrayList<>();
        while (matcher.find()) found.add(new Match(matcher.start(), matcher.end()));
        this.matches = List.copyOf(found);
    }
    List<Match> matches() { return this.matches; }
    int lowerBound(final int position)
    {
        int low = 0, high = this.matches.size();
        while (low < high)
        {
            // + binds tighter than >>>, so this is (low + high) >>> 1; the unsigned shift keeps
            // the midpoint positive even if the sum overflows.
            final int middle = low + high >>> 1;
            if (this.matches.get(middle).start < position) low = middle + 1;
            else high = middle;
        }
        // Index of the first match starting at or after position, or the match count when there is
        // none.
        return low;
    }

    int next(int anchor, int caret, final boolean previous)
    {
        if (this.matches.isEmpty()) return -1;
        // Forward gives the first match at or after the caret; backward gives the last match
        // starting before the anchor, and floorMod wraps both ends: with 3 matches and the anchor
        // before the first, -1 becomes 2.
        return Math.floorMod(previous ? lowerBound(anchor) - 1 : lowerBound(caret), this.matches.size());
    }

    String replaceAll(final String source, final String replacement, final int limit)
    {
        // The result length is totalled as a long and checked against the limit before allocating;
        // exceeding it throws with the message key.
        long length = source.length();
        for (Match match : this.matches) length += replacement.length() - (match.end - match.start);
        if (length > limit) throw new IllegalArgumentException("designer.code_replace_limit");
        final StringBuilder result = new StringBuilder((int) length);
        int last = 0;
        for (Match match : this.matches)
        {
            result.append(source, last, match.start).append(replacement);
            last = match.end;
        }
        return result.append(source, last, source.length()).toString();
    }

    record Match(int start, int end) {}
}

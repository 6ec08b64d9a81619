/*
 * Checks how GitGraph lays out a list of commits given newest first: which column each row takes,
 * how many columns the graph needs, and which color each reference and row gets.
 */
package com.lorleno.android.protocol;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GitGraphTest {
    /**
     * Builds one commit in the JSON shape GitGraph reads, with parents and refs given as JSON
     * array text.
     */
    private static JSONObject commit(String hash, String parents, String refs, boolean head) throws Exception {
        return new JSONObject().put("hash", hash).put("parents", new JSONArray(parents)).put("refs", new JSONArray(refs)).put("isHead", head);
    }

    @Test public void aMergeOpensASecondLaneThatEndsAtTheForkPoint() throws Exception {
        // main: m (merge of a and b) -> a -> base; feature: b -> base
        GitGraph graph = new GitGraph(new JSONArray()
                .put(commit("m", "[\"a\",\"b\"]", "[\"main\"]", true))
                .put(commit("b", "[\"base\"]", "[\"feature\"]", false))
                .put(commit("a", "[\"base\"]", "[]", false))
                .put(commit("base", "[]", "[\"origin/main\"]", false)));
        assertEquals(4, graph.rows.size());
        // The merge's second parent b opens column 1, and that lane joins back at base, so two
        // columns are enough and base sits in column 0 again.
        assertEquals(2, graph.columns);
        assertEquals(0, graph.rows.get(0).column());
        assertEquals(1, graph.rows.get(1).column());
        assertEquals(0, graph.rows.get(3).column());
        // The head branch takes color 0; the only other local branch the first of the rotation.
        assertEquals(0, graph.referenceColor("main"));
        assertEquals(2, graph.referenceColor("feature"));
        // Row b, which carries feature, takes that branch's color.
        assertEquals(2, graph.rows.get(1).color());
    }
}

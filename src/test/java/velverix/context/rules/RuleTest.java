/*
 * Tests how Rule parses campaign JSON and decides whether it matches a ContextData and whether it
 * may be shown. setUp builds a context with one pending event, a HOME location, geo, device and
 * profile values, and custom variables of several number types. Small helpers build rules with one
 * audience dimension from condition objects. The tests cover the what, where, when and who checks,
 * the who status codes, the sd/ed active window and in-app foreground checks. They also cover
 * show, range and interval caps, and the empty rule that malformed JSON yields.
 */
package velverix.context.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.SdkTestSupport.app;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velverix.activitysdk.ContextData;
import velverix.analytics.EventTracker;

@RunWith(RobolectricTestRunner.class)
public class RuleTest {
    /**
     * Context that every rule is matched against. It is rebuilt before each test, so edits such as
     * clearing event data stay within one test.
     */
    private ContextData cdata;

    @Before
    public void setUp() throws Exception {
        // pendingEvents is static and shared, so it is set fresh here, and the same JSON is handed
        // to the context as its event data.
        EventTracker.pendingEvents = new JSONArray().put(new JSONObject().put("key", "purchase"));
        cdata = new ContextData();
        cdata.setEventData(EventTracker.pendingEvents.toString());
        cdata.setLocationType("HOME");
        cdata.setGeoMetricsData(new JSONObject().put("cty", "Pune"));
        // pva "a15:0" pairs with pv "15" and is what a pv condition containing a colon is compared
        // with.
        cdata.setDeviceMetricsData(new JSONObject().put("cc", "US").put("c", "No Sim").put("pv", "15").put("pva", "a15:0"));
        cdata.setProfileData(new JSONObject().put("sessions", 12).put("rating", 4.5));
        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("plan", "gold");
        vars.put("age", 30);
        vars.put("visits", 5L);
        vars.put("score", 1.5f);
        // joined is the current epoch minute count minus 40, stored as an Integer, so it lies 40
        // minutes in the past.
        vars.put("joined", (int) (System.currentTimeMillis() / 60000) - 40);
        cdata.setVariablesData(vars);
    }

    /**
     * Builds a PUSH rule with id c1 whose aud maps one dimension key to a JSON array of
     * conditions.
     */
    private static Rule rule(String audienceKey, String conditions) {
        return new Rule("{\"_id\":\"c1\",\"t\":\"PUSH\",\"aud\":{\"" + audienceKey + "\":" + conditions + "}}");
    }

    /**
     * Builds one condition object. value is inserted as raw JSON, so callers pass quoted strings,
     * bare numbers or arrays.
     */
    private static String cond(String category, String operand, String operator, String value) {
        return "{\"category\":\"" + category + "\",\"operand\":\"" + operand + "\",\"operator\":\"" + operator
                + "\",\"value\":" + value + "}";
    }

    /**
     * Matches a rule holding a single who condition against cdata.
     */
    private boolean who(String category, String operand, String operator, String value) {
        return rule("who", "[" + cond(category, operand, operator, value) + "]").matchesContext(cdata);
    }

    @Test
    public void whatTestsPendingEventsOnlyWhenEventDataExists() {
        // An Events condition compares whether the operand is among the pending events with the
        // given true or false.
        assertTrue(rule("what", "[" + cond("Events", "purchase", "eq", "true") + "]").matchesContext(cdata));
        assertFalse(rule("what", "[" + cond("Events", "purchase", "eq", "false") + "]").matchesContext(cdata));
        assertFalse(rule("what", "[" + cond("Events", "signup", "eq", "true") + "]").matchesContext(cdata));
        // With empty event data the what dimension no longer blocks, so even an event never tagged
        // passes.
        cdata.setEventData("");
        assertTrue(rule("what", "[" + cond("Events", "signup", "eq", "true") + "]").matchesContext(cdata));
    }

    @Test
    public void whereTestsLocationAndGeo() {
        // in and nin ignore case: "HOME" matches "home", and "Pune" matches both "pune" and
        // "PUNE".
        assertTrue(rule("where", "[" + cond("Location", "place", "in", "[\"home\",\"work\"]") + "]").matchesContext(cdata));
        assertFalse(rule("where", "[" + cond("Location", "place", "nin", "[\"home\"]") + "]").matchesContext(cdata));
        assertTrue(rule("where", "[" + cond("Geo", "cty", "in", "[\"pune\"]") + "]").matchesContext(cdata));
        assertFalse(rule("where", "[" + cond("Geo", "cty", "nin", "[\"PUNE\"]") + "]").matchesContext(cdata));
        // Conditions inside where must all pass, so a matching place with a non-matching city
        // fails.
        assertFalse(rule("where", "[" + cond("Location", "place", "in", "[\"home\"]") + ","
                + cond("Geo", "cty", "in", "[\"Delhi\"]") + "]").matchesContext(cdata));
        // An empty location type lets a place condition pass whatever its list holds.
        cdata.setLocationType("");
        assertTrue(rule("where", "[" + cond("Location", "place", "in", "[\"work\"]") + "]").matchesContext(cdata));
    }

    @Test
    public void whenTestsDaysHoursAndTimeConditions() {
        Calendar now = Calendar.getInstance();
        // Calendar numbers days 1 to 7 from Sunday, so subtracting 1 gives 0 to 6, and (today + 1)
        // % 7 is always a different day.
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;
        int hour = now.get(Calendar.HOUR_OF_DAY);
        assertTrue(new Rule("{\"days\":[" + today + "],\"allday\":true}").matchesContext(cdata));
        assertFalse(new Rule("{\"days\":[" + (today + 1) % 7 + "],\"allday\":true}").matchesContext(cdata));
        // Start and end both set to the current hour still match, so the end hour is inclusive.
        assertTrue(new Rule("{\"allweek\":true,\"time\":{\"start\":" + hour + ",\"end\":" + hour + "}}").matchesContext(cdata));
        assertFalse(new Rule("{\"allweek\":true,\"time\":{\"start\":" + (hour + 1) + ",\"end\":24}}").matchesContext(cdata));
        assertFalse("no end hour keeps the hour gate closed", new Rule("{\"allweek\":true,\"time\":{\"start\":0}}").matchesContext(cdata));
        // A range string one to two hours ahead; at 14:00 it reads "15-16", so in fails and nin
        // passes.
        String later = "[\"" + (hour + 1) + "-" + (hour + 2) + "\"]";
        String in = "{\"operand\":\"time\",\"operator\":\"in\",\"value\":" + later + "}";
        String nin = "{\"operand\":\"time\",\"operator\":\"nin\",\"value\":" + later + "}";
        String base = "{\"allweek\":true,\"allday\":true,\"aud\":{\"when\":";
        assertFalse(new Rule(base + "[" + in + "]}}").matchesContext(cdata));
        assertTrue(new Rule(base + "[" + nin + "]}}").matchesContext(cdata));
        // Unlike the where list, time ranges in when are alternatives.
        assertTrue("any passing range is enough", new Rule(base + "[" + in + "," + nin + "]}}").matchesContext(cdata));
        assertFalse("hours without days keep their window",
                new Rule("{\"time\":{\"start\":" + (hour + 1) + ",\"end\":24}}").matchesContext(cdata));
        assertTrue("no days list leaves the weekday open", new Rule("{\"allday\":true}").matchesContext(cdata));
    }

    @Test
    public void whoTestsDeviceAppUsageAndCustomVarsWithTheirOperators() {
        // Device strings compare without case for in, nin, eq and ne.
        assertTrue(who("Device", "cc", "in", "[\"us\",\"ca\"]"));
        assertFalse(who("Device", "cc", "nin", "[\"US\"]"));
        assertTrue(who("Device", "c", "eq", "\"no sim\""));
        assertTrue(who("Device", "pv", "ne", "\"14\""));
        assertTrue(who("App Usage", "sessions", "gt", "10"));
        // lt is strict, so 12 is not below 12, while lte accepts it.
        assertFalse(who("App Usage", "sessions", "lt", "12"));
        assertTrue(who("App Usage", "sessions", "lte", "12"));
        // Custom Vars operands carry the _custom_ prefix, and eq ignores case, so "GOLD" matches
        // gold.
        assertTrue(who("Custom Vars", "_custom_plan", "eq", "\"GOLD\""));
        assertFalse(who("Custom Vars", "_custom_plan", "ne", "\"gold\""));
        assertTrue(who("Custom Vars", "_custom_age", "gte", "30"));
        // A custom variable absent from the map fails eq.
        assertFalse(who("Custom Vars", "_custom_missing", "eq", "\"x\""));
        // atrisk has no _custom_ prefix and is not among the variables, yet eq "true" passes.
        assertTrue("atrisk compares as True", who("Custom Vars", "atrisk", "eq", "\"true\""));
        assertTrue("a pv value with a colon reads pva", who("Device", "pv", "eq", "\"a15:0\""));
        // Numbers of each stored type are compared: the Double rating, the Long visits and the
        // Float score.
        assertTrue(who("App Usage", "rating", "gt", "4.0"));
        assertTrue(who("Custom Vars", "_custom_visits", "gte", "5"));
        assertTrue(who("Custom Vars", "_custom_score", "eq", "1.5"));
        // joined lies 40 minutes back, and a minutes condition with 30 passes against it.
        assertTrue("an Integer minute count", who("Custom Vars", "_custom_joined", "minutes", "30"));
        assertFalse("a comparison that throws fails", who("Custom Vars", "_custom_missing", "minutes", "30"));
    }

    @Test
    public void allActiveDimensionsMustPass() {
        String what = "\"what\":[" + cond("Events", "purchase", "eq", "true") + "]";
        String where = "\"where\":[" + cond("Location", "place", "in", "[\"home\"]") + "]";
        String whoPass = "\"who\":[" + cond("Custom Vars", "_custom_plan", "eq", "\"gold\"") + "]";
        String whoFail = "\"who\":[" + cond("Custom Vars", "_custom_plan", "eq", "\"silver\"") + "]";
        assertTrue(new Rule("{\"aud\":{" + what + "," + where + "," + whoPass + "}}").matchesContext(cdata));
        assertFalse(new Rule("{\"aud\":{" + what + "," + where + "," + whoFail + "}}").matchesContext(cdata));
    }

    @Test
    public void getWhoStatusGivesZeroMinusOneOrMinusTwo() {
        // 0 when the who conditions pass and -1 when a Device condition fails. A Custom Vars rule
        // gives -2 even though plan is gold in cdata. A rule without who gives 0.
        assertEquals(0, rule("who", "[" + cond("Device", "cc", "in", "[\"us\"]") + "]").getWhoStatus(cdata));
        assertEquals(-1, rule("who", "[" + cond("Device", "cc", "in", "[\"fr\"]") + "]").getWhoStatus(cdata));
        assertEquals(-2, rule("who", "[" + cond("Custom Vars", "_custom_plan", "eq", "\"gold\"") + "]").getWhoStatus(cdata));
        assertEquals(0, new Rule("{}").getWhoStatus(cdata));
    }

    @Test
    public void activeWindowDecidesExpiryAndShowing() {
        long now = System.currentTimeMillis();
        // Windows from one to two hours ahead, from one hour back to one hour ahead, and from two
        // to one hours back.
        Rule upcoming = new Rule("{\"sd\":" + (now + 3600000) + ",\"ed\":" + (now + 7200000) + "}");
        Rule running = new Rule("{\"sd\":" + (now - 3600000) + ",\"ed\":" + (now + 3600000) + "}");
        Rule over = new Rule("{\"sd\":" + (now - 7200000) + ",\"ed\":" + (now - 3600000) + "}");
        // isExpired is true both before sd and after ed, so a rule that has not started counts as
        // expired; canShow passes only inside the window.
        assertTrue(upcoming.isExpired());
        // The third argument is the number of earlier shows and the fourth is the per-day show
        // history. 0 and null keep those caps out of play.
        assertFalse(upcoming.canShow("PUSH", app(), 0, null));
        assertFalse(running.isExpired());
        assertTrue(running.canShow("PUSH", app(), 0, null));
        assertTrue(over.isExpired());
        assertFalse(over.canShow("PUSH", app(), 0, null));
        assertFalse(new Rule("{}").isExpired());
        assertTrue("a start without an end stays open", new Rule("{\"sd\":" + (now - 3600000) + "}").canShow("PUSH", app(), 0, null));
    }

    @Test
    public void inAppShowsOnlyWhileThisAppIsInFront() {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
        // The shadow ActivityManager reports this single task, and IN-APP rules pass only when its
        // top activity is in this app's package.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
        assertFalse(new Rule("{}").canShow("IN-APP", app(), 0, null));
        top.topActivity = new ComponentName(app(), "velverix.HostActivity");
        assertTrue(new Rule("{}").canShow("IN-APP", app(), 0, null));
    }

    @Test
    public void showCapAndFrequencyCap() {
        // show is a string. With "3", two earlier shows pass and three do not.
        Rule three = new Rule("{\"fre\":{\"show\":\"3\"}}");
        assertEquals(3, three.getFrequencyCap());
        assertTrue(three.canShow("PUSH", app(), 2, null));
        assertFalse(three.canShow("PUSH", app(), 3, null));
        Rule always = new Rule("{\"fre\":{\"show\":\"always\"}}");
        // "always" gives -1, meaning no cap, while a non-numeric value gives 0.
        assertEquals(-1, always.getFrequencyCap());
        assertTrue(always.canShow("PUSH", app(), 100, null));
        assertEquals(0, new Rule("{\"fre\":{\"show\":\"abc\"}}").getFrequencyCap());
    }

    @Test
    public void rangeCapCountsShowsOfThePastDays() throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long today = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, -1);
        long yesterday = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, -10);
        long longAgo = day.getTimeInMillis();
        // History keys are midnight timestamps in milliseconds as strings, mapped to show counts
        // for that day.
        JSONObject history = new JSONObject().put(today + "", 1).put(yesterday + "", 1).put(longAgo + "", 5);
        String lt = "{\"fre\":{\"rangeStatus\":\"lt\",\"rangeValue\":\"3\",\"pastDays\":\"";
        // With pastDays 7, today and yesterday count, 1 + 1 = 2 < 3, and the 5 from eleven days
        // back falls outside. Raising today to 2 gives 3, which is not below 3.
        assertTrue(new Rule(lt + "7\"}}").canShow("PUSH", app(), 0, history));
        history.put(today + "", 2);
        assertFalse(new Rule(lt + "7\"}}").canShow("PUSH", app(), 0, history));
        assertTrue("pastDays 1 counts today alone", new Rule(lt + "1\"}}").canShow("PUSH", app(), 0, history));
        // pastDays 0 sums 2 + 1 + 5 = 8, which fails lt 3 and passes gt 7.
        assertFalse("pastDays 0 counts every day", new Rule(lt + "0\"}}").canShow("PUSH", app(), 0, history));
        assertTrue(new Rule("{\"fre\":{\"rangeStatus\":\"gt\",\"rangeValue\":\"7\",\"pastDays\":\"0\"}}")
                .canShow("PUSH", app(), 0, history));
    }

    @Test
    public void intervalMillisByUnit() {
        // iUnit ss, mm and hh multiply interval by 1000, 60000 and 3600000. Any other unit, such
        // as dd, gives 0.
        assertEquals(5000, new Rule("{\"fre\":{\"interval\":5,\"iUnit\":\"ss\"}}").getIntervalMillis());
        assertEquals(300000, new Rule("{\"fre\":{\"interval\":5,\"iUnit\":\"mm\"}}").getIntervalMillis());
        assertEquals(7200000, new Rule("{\"fre\":{\"interval\":2,\"iUnit\":\"hh\"}}").getIntervalMillis());
        assertEquals(0, new Rule("{\"fre\":{\"interval\":2,\"iUnit\":\"dd\"}}").getIntervalMillis());
    }

    @Test
    public void malformedJsonGivesAnEmptyRuleThatMatches() {
        // Unparsable JSON does not throw. It yields a rule with no conditions, which therefore
        // matches any context.
        Rule broken = new Rule("{not json");
        assertEquals("", broken.getType());
        assertFalse(broken.hasWho() || broken.hasWhat() || broken.hasWhere() || broken.hasSchedule());
        assertTrue(broken.matchesContext(cdata));
        assertFalse(broken.isExpired());
    }
}

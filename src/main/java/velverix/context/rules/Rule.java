/*
 * Parses one targeting rule from JSON and decides whether it applies to the current user and
 * whether it may be shown. The constructor sets every field to a default and then lets parseJson
 * overwrite whichever keys are present, so every later query sees either parsed values or those
 * defaults. matchesContext combines four optional audience dimensions with a logical AND, each
 * read from the caller's ContextData or the clock: event flags (what), location and geo values
 * (where), a weekly and hourly schedule plus time ranges (when), and device, usage and
 * custom-variable tests (who). canShow is a separate gate that applies the active window, a
 * foreground check and frequency caps, using show counts the caller supplies.
 */
package velverix.context.rules;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.ContextData;
import velverix.analytics.EventTracker;

public class Rule 
{
  private String label;
  /**
   * Taken from "_id"; stays empty when that key is absent or unreadable.
   */
  private String campaignId;
  private String targetId; 
  /**
   * Taken from "t" and returned unchanged by getType.
   */
  private String type;
  /**
   * Epoch milliseconds from "sd" and "ed", compared with System.currentTimeMillis. Both are -1
   * when absent, and isExpired and canShow skip their window checks when the start is not
   * positive.
   */
  private long startTime, endTime;
  /**
   * Frequency cap text from fre.show, either "always" or a decimal count. getFrequencyCap and
   * canShow parse it on every call; the empty default parses to nothing, which counts as 0.
   */
  private String showMode; 
  /**
   * Comparison, "lt" or "gt", that canShow applies between the number of shows over the last
   * pastDays days and rangeValue. All three strings come from "fre", and all must be non-empty for
   * that check to run.
   */
  private String rangeStatus;
  private String rangeValue;
  private String pastDays;
  /**
   * Together with intervalUnit ("ss", "mm" or "hh"), forms the value returned by
   * getIntervalMillis.
   */
  private int interval;
  private String intervalUnit;
  /**
   * When true, or when no days were given, matchesSchedule ignores days; otherwise the current
   * weekday must appear in days.
   */
  private boolean allWeek;
  /**
   * Weekdays counted from 0, so after matchesSchedule adds 1 to meet Calendar.DAY_OF_WEEK, 0 is
   * Sunday and 6 is Saturday. Stays null unless "days" held a non-empty array.
   */
  private ArrayList days;
  /**
   * When true, matchesSchedule ignores the startHour..endHour window.
   */
  private boolean allDay;
  /**
   * Hour-of-day bounds from "time". matchesSchedule treats both ends as inclusive and needs both
   * set, so start 9 and end 17 pass from 09:00 until 17:59.
   */
  private int startHour;
  private int endHour;
  private long lastShownTime;
  /**
   * Audience arrays from "aud". Each stays null unless its JSON array was non-empty, which is
   * exactly what the has methods test.
   */
  private JSONArray whenConditions;
  private JSONArray whereConditions;
  private JSONArray whatConditions;
  private JSONArray whoConditions;
  /**
   * The "data" object serialised back to text, or empty when it is missing or empty.
   */
  private String extraData;
  
  /**
   * Every field is reset before parsing, so a key that parseJson cannot read keeps its default
   * instead of failing construction. Malformed JSON therefore gives a rule with no audience
   * conditions, which matchesContext accepts.
   */
  public Rule(String raw)
  {
	  label = "";
	  campaignId = "";
	  targetId = "";
	  type = "";
	  startTime = endTime = -1;
	  showMode = "";
	  
	  rangeStatus = "";
	  rangeValue = "";
	  pastDays = "";
	  interval = 0;
	  intervalUnit = "";
	  allWeek = false;
	  days = null;
	  allDay = false;
	  startHour = endHour = -1;
	  lastShownTime = -1;
	  
	  whenConditions = null;
	  whereConditions = null;
	  whatConditions = null;
	  whoConditions = null;
	  extraData = "";
	  parseJson(raw);
  }
  
  /*
   * Set last shown time
   */
  public void setLastShownTime(long lastShownTime)
  {
	  this.lastShownTime = lastShownTime;
  }
  
  /*
   * Get campaign ID
   */
  public String getCampaignId()
  {
	  return campaignId;
  }
  
  /*
   * Get target ID
   */
  public String getTargetId()
  {
	  return targetId;
  }
  
  /*
   * Return interval value in millisecond
   */
  public long getIntervalMillis()
  {
	   // Multiplies interval by the length of the unit; for example interval 5 with unit "mm"
	   // gives 5 * 60000 = 300000. A null, empty or unrecognised unit leaves the result at 0.
	   long millis = 0;
	   if(intervalUnit != null && intervalUnit.length() > 0)
	   {
		   switch(intervalUnit)
		   {
			  case "ss" :
				   millis = 1000 * interval;
			  break;
			  
			  case "mm" :
				  millis = (1000 * 60) * interval;
			  break;
			  
			  case "hh" :
				  millis = (1000 * 60 * 60) * interval;
			  break;
		   };
	   }
	   return millis;
  }
  
  /*
   * Set label
   */
  public void setLabel(String label)
  {
	  this.label = label;
  }
  
  /*
   * Get type
   */
  public String getType()
  {
	  return type;
  }
  
  /**
   * Reads each key in its own try block, so a missing or wrongly typed key skips only that field.
   * For example, a non-numeric "sd" leaves startTime at -1 while the rest still loads. The nested
   * objects "fre", "time", "aud" and "data" are used only when present and non-empty. If raw is
   * not a JSON object at all, the outer catch keeps every constructor default.
   */
  private void parseJson(String raw)
  {
	  try
	  {
		  JSONObject root = new JSONObject(raw);
		  if(root != null && root.length() > 0)
		  {
			  try  
			  { 
				  this.campaignId = root.getString("_id"); 
			  }
			  catch(Exception exception) { }
			  
			  try  
			  { 
				  this.targetId = root.getString("tid");
			  }
			  catch(Exception exception) { }
			  
			  try  
			  { 
				  this.type = root.getString("t"); 
			  }
			  catch(Exception exception) { }
			  
			  try  
			  { 
				  this.startTime = root.getLong("sd");
			  }
			  catch(Exception exception) { }
			  
			  try  
			  { 
				  this.endTime = root.getLong("ed");
			  }
			  catch(Exception exception) { }
			  
			  try
			  {
				  // "fre" holds the show count, range cap and interval settings that canShow,
				  // getFrequencyCap and getIntervalMillis read later.
				  JSONObject freq = root.getJSONObject("fre");
				  if(freq != null && freq.length() > 0)
				  {
					  try  
					  { 
						  this.showMode = freq.getString("show"); 
					  }
					  catch(Exception exception) { }
					  
					  try  
					  { 
						  this.rangeStatus = freq.getString("rangeStatus"); 
					  }
					  catch(Exception exception) { }
					  
					  try  
					  { 
						  this.rangeValue = freq.getString("rangeValue"); 
					  }
					  catch(Exception exception) { }
					  
					  try  
					  { 
						  this.pastDays = freq.getString("pastDays"); 
					  }
					  catch(Exception exception) { }
					  
					  
					  try  
					  { 
						  this.interval = freq.getInt("interval"); 
					  }
					  catch(Exception exception) { }
					  
					  try  
					  { 
						  this.intervalUnit = freq.getString("iUnit"); 
					  }
					  catch(Exception exception) { }
				  }
			  }
			  catch(Exception exception) { }
			  
			  try  
			  { 
				  this.allWeek = root.getBoolean("allweek"); 
			  }
			  catch(Exception exception) { }
			  
			  try  
			  { 
				  this.allDay = root.getBoolean("allday"); 
			  }
			  catch(Exception exception) { }
			  
			  try
			  {
				  // Both bounds sit under "time"; a missing "end" still keeps a parsed "start",
				  // and matchesSchedule then never opens the hour gate.
				  JSONObject time = root.getJSONObject("time");
				  if(time != null && time.length() > 0)
				  {
					  try
					  {
						 this.startHour = time.getInt("start");
					  }
					  catch(Exception exception) { }
					  
					 try
					 {
						 this.endHour = time.getInt("end");
					 }
					 catch(Exception exception) { }
				  }
			  }
			  catch(Exception exception) { }
			  
			  
			  try
			  {
				  JSONArray days = root.getJSONArray("days");
				  if(days != null && days.length() > 0)
				  {
					  try
					  {
						  // The list is created before the copy loop, so an element that is not an
						  // int stops the copy partway and keeps only the days read before it.
						  this.days = new ArrayList();
						  for(int c = 0; c < days.length(); c++)
						  {
							  this.days.add(days.getInt(c));
						  }
						 
					  }
					  catch(Exception exception) { }
				  }
			  }
			  catch(Exception exception) { }
			  
			  /*
			   * Loading audience
			   */
			  try
			  {
				   // "aud" groups the four condition arrays. An empty array is left as null so
				   // that the has methods and the match methods agree on whether a dimension is
				   // active.
				   JSONObject audience = root.getJSONObject("aud");
				   if(audience != null && audience.length() > 0)
				   {
					   try
					   {
						   JSONArray where = audience.getJSONArray("where");
						   if(where != null && where.length() > 0)
							   this.whereConditions = where;
					   }
					   catch(Exception exception) { }
					   
					   try
					   {
						   JSONArray when = audience.getJSONArray("when");
						   if(when != null && when.length() > 0)
							   this.whenConditions = when;
					   }
					   catch(Exception exception) { }
					   
					   try
					   {
						   JSONArray who = audience.getJSONArray("who");
						   if(who != null && who.length() > 0)
							   this.whoConditions = who;
					   }
					   catch(Exception exception) { }
					   
					   try
					   {
						   JSONArray what = audience.getJSONArray("what");
						   if(what != null && what.length() > 0)
							   this.whatConditions = what;
					   }
					   catch(Exception exception) { }
				   }
			  }
			  catch(Exception exception) { }
			  
			  /*
			   * Extra data
			   */
			  try
			  {
				  // Only a JSON object is kept; a "data" value of another type throws in
				  // getJSONObject and leaves extraData empty.
				  JSONObject data = root.getJSONObject("data");
				  if(data != null && data.length() > 0)
				  {
					  try
					  {
						  this.extraData = data.toString(); 
					  }
					  catch(Exception exception) { }
				  }
			  }catch(Exception exception) { }
		  }
	  }
	  catch(Exception exception)
	  {
		  
	  }
  }
  
  /**
   * Each dimension that has conditions counts as active and must pass; dimensions without
   * conditions are ignored. The rule matches only when every active dimension passed. A rule with
   * no conditions at all matches (0 active, 0 passed), while a rule with where and who set needs
   * both to pass.
   */
  public boolean matchesContext(ContextData cdata)
  {
	  boolean matched = false;
	  int numActiveConditions = 0;
	  int numPassed = 0;
	  
	  boolean hasWhat = hasWhat();
	  boolean hasWhere = hasWhere();
	  boolean hasSchedule = hasSchedule();
	  boolean hasWho = hasWho();
	  int numMatchedWhat = 0; int numMatchedWhere = 0; int numMatchedSchedule = 0; int numMatchedWho = 0;
	  
	  // ----------------------------------- What --------------------------
	  if(hasWhat)
	  {
		  numActiveConditions++;
		  boolean whatMatched = matchesWhat(cdata);
		  if(whatMatched)
		  {
			  numPassed++;
			  numMatchedWhat++;
		  }
	  }
	  
	  // ----------------------------------- Where --------------------------
	  if(hasWhere)
	  {
		  numActiveConditions++;
		  boolean whereMatched = matchesWhere(cdata);
		  if(whereMatched)
		  {
			  numPassed++;
			  numMatchedWhere++;
		  }
	  }
	  
	  // ----------------------------------- Scheduler ---------------------------
	   if(hasSchedule)
	   {
		   numActiveConditions++;
		   // Reads the device clock itself rather than anything in cdata, so the same cdata can
		   // give different answers at different times.
		   boolean scheduleMatched = matchesSchedule();
		   if(scheduleMatched)
		   {
			   numPassed++;
			   numMatchedSchedule++;
		   }
	   }
	   
	   // ----------------------------------- Who ---------------------------
	   if(hasWho)
	   {
		   numActiveConditions++;
		   boolean whoMatched = matchesWho(cdata);
		   if(whoMatched)
		   {
			   numPassed++;
			   numMatchedWho++;
		   }
	   }
	   
	   
	   // All-or-nothing: one failed active dimension makes the rule not match, whatever the others
	   // gave.
	   if(numActiveConditions == numPassed)
	   {
		   matched = true;
	   }
	   return matched;
	}
	
  /**
   * Unlike the other evaluators, passes when any single range result is true, and also when no
   * result was produced at all. A "time" condition adds one result per "a-b" string in its value
   * array; a "custom" condition has one such string as its value. A piece that is not an integer
   * makes parseInt throw, and the catch drops the rest of that condition.
   */
  private boolean matchesTimeConditions(JSONArray when)
  {
	  boolean matched = false;
	  ArrayList<Boolean> res = new ArrayList<Boolean>();
	  Calendar calendar = Calendar.getInstance();
	  int day = calendar.get(Calendar.DAY_OF_WEEK); // Current day from 1 sunday to 7 saturday
	  int hour = calendar.get(Calendar.HOUR_OF_DAY);
	  int minute = calendar.get(Calendar.MINUTE);
	  int second = calendar.get(Calendar.SECOND);
	  
	  if(when != null && when.length() > 0)
	  {
		  for(int c = 0; c < when.length(); c++)
		  {
			  try
			  {
				  JSONObject condition = when.getJSONObject(c);
				  if(condition != null)
				  {
					  String operand = condition.getString("operand");
					  String operator = condition.getString("operator");
					  boolean inOrNot = false;
					  int min = -1, max = -1;
					  
					  if(operand.equalsIgnoreCase("time"))
					  {
						  JSONArray tvalues = condition.getJSONArray("value"); 
						  if(tvalues != null && tvalues.length() > 0)
						  {
							  // Any operator other than "in" leaves inOrNot false, which selects
							  // the out-of-range branch of checkTimeRange.
							  if(operator.equalsIgnoreCase("in"))
								  inOrNot = true;
							  else if(operator.equalsIgnoreCase("nin"))
								  inOrNot = false;
							  
							  for(int d = 0; d < tvalues.length(); d++)
							  {
								  String value = tvalues.getString(d);
								  // Only the first two pieces are used, so "9-17-x" is read as 9
								  // and 17. A value with no dash adds no result.
								  String minAndMax[] = value.split("-");
								  if(minAndMax != null && minAndMax.length >= 2)
								  {
									  int minx = Integer.parseInt(minAndMax[0]);
									  int maxx = Integer.parseInt(minAndMax[1]);
									  Boolean r = checkTimeRange(operand, operator, inOrNot, hour, minx, minute, second, maxx);
									  res.add(r);
								  }
							  }
						  }
					  }
					  else if(operand.equalsIgnoreCase("custom"))
					  {
						  try
						  {
							  String value = condition.getString("value");
							  if(value != null && value.length() > 0)
							  {
								  String minAndMax[] = value.split("-");
								  if(minAndMax != null && minAndMax.length >= 2)
								  {
									  int minx = Integer.parseInt(minAndMax[0]);
									  int maxx = Integer.parseInt(minAndMax[1]);
									  Boolean r = checkTimeRange(operand, operator, true, hour, minx, minute, second, maxx);
									  res.add(r);
								  }
							  }
						  }catch(Exception exception) { }
					  }
				  }
			  }
			  catch(Exception exception) { }
		  }
	  }
	  
	  if(res.size() > 0)
	  {
		  int numpassed = 0;
		  for(Boolean re : res)
		  {
			  if(re.booleanValue())
				  numpassed++;
		  }
		  
		  if(numpassed > 0)
			  matched = true;
		  else
			  matched = false;
	  }
	  else
		  matched = true;
	  return matched;
  }
  
  /**
   * Returns false whenever operand or operator is empty. With inOrNot true, a single nested chain
   * must hold against both min and max. Otherwise either the test against min or the test against
   * max returning true is enough.
   * The caller passes the current hour, minute and second, so "9-17" is in range from 9:01 to
   * 17:00.
   */
  private Boolean checkTimeRange(String operand, String operator, boolean inOrNot, int hour, int min, int minute, int second, int max)
  {
	  Boolean res = false;
	  if(operand != null && operand.length() > 0 && operator != null && operator.length() > 0)
	  {
		  if(inOrNot)
		  {
			  if(hour >= min && (hour != min || minute >= 1) && second >= 0)
			  {
				  if(hour <= max)
				  {
					  if(hour != max || minute <= 0)
					  {
						  if(second <= 59)
							  res = true;
					  }
				  }
			  }
			  else
				  res = false;
		  }
		  else
		  {
			  if((hour <= min && (hour != min || minute <= 0)) && second <= 59)
				  return true;
			  if((hour >= max) && (hour != max || minute >= 1) && second >= 0)
				  return true;
			  else
				  res = false;
		  }
	  }
	  else
		  res = false;
	  return res;
  }
  
  /*
   * Return true if has any schedule or not, otherwise return false
   */
  public boolean hasSchedule()
  {
	  // When-conditions alone count as a schedule. Without them, any of allWeek, allDay, a
	  // non-empty days list or both hour bounds does. An exception while testing leaves the result
	  // false.
	  boolean exist = false;
	  try
	  {
		  if(whenConditions != null && whenConditions.length() > 0)
			  exist = true;
		  else
		  {
			  if(allWeek || allDay || (!allWeek && days != null && days.size() >0) || (!allDay && !(startHour == -1) && !(endHour == -1)))
				  exist = true;
		  }
	  }
	  catch(Exception exception) { }
	  return exist;
  }
  
  /*
   * Return true if current timing matches scheduling otherwise return false
   */
  public boolean matchesSchedule()
  {
	   // Three gates must all hold: the weekday (dayMatched), the hour window (hourMatched) and,
	   // when when-conditions exist, matchesTimeConditions; with no when-conditions the last gate
	   // is open. For example, days [1,3] with hours 9 to 17 passes on a Monday at 10:30, and fails
	   // on a Monday at 18:00 or on a Tuesday.
	   boolean matched = false;
	   Calendar calendar = Calendar.getInstance();
	   int day = calendar.get(Calendar.DAY_OF_WEEK); // Current day from 1 sunday to 7 saturday
	   int hour = calendar.get(Calendar.HOUR_OF_DAY);
	   boolean dayMatched = false;
	   boolean hourMatched = false;
	   
	    if(!allWeek && days != null)
		{
			for(Object x : days)
			{
				// Stored days start at 0, so adding 1 lines them up with DAY_OF_WEEK, where 1 is
				// Sunday; a stored 6 matches Saturday (7).
				if(day == (Integer)x + 1)
					dayMatched = true;
			}
		}
		else
			dayMatched = true;
		
		if(allDay)
			hourMatched = true;
		else
		{
			// Both bounds must be set; if either is -1 and allDay is false, the hour gate stays
			// closed.
			if(startHour != -1 && hour >= startHour)
			{
				if(endHour != -1 && hour <= endHour)
					hourMatched = true;
			}
		}
		
		boolean finalState = false;
		if(whenConditions != null && whenConditions.length() > 0)
		{
			finalState = matchesTimeConditions(whenConditions);
		}
		else
			finalState = true;
		
		if(dayMatched && hourMatched && finalState)
			matched = true;
	  
	  return matched;
  }
  
  /**
   * Every Location or Geo condition with an "in" or "nin" operator adds one result, and the method
   * passes only if all results are true. A condition with another category or operator, or one
   * that throws while being read (for example one missing "category"), adds nothing, and no
   * results at all counts as a pass. An empty location type string skips every condition.
   */
  private boolean evaluateWhere(JSONArray where, ContextData cdata)
  {
	  boolean matched = false;
	  ArrayList<Boolean> res = new ArrayList<Boolean>();
	  String state = cdata.getLocationType().toString();
	  if(where != null && where.length() > 0 && state != null && state.length() > 0)
	  {
		  /*
		   * Gather the states
		   */
		  for(int c = 0; c < where.length(); c++)
		  {
			  try
			  {
				  JSONObject condition = where.getJSONObject(c);
				  if(condition != null)
				  {
					   String operand = condition.getString("operand");
					   String operator = condition.getString("operator");
					   String category = condition.getString("category");
					   if(operand == null || operand.length() <= 0 ||
						  operator == null || operator.length() <= 0)
					   {
						   continue;
					   }
					   
					   // Location compares the device's location type text, ignoring case, against
					   // each listed value: "in" wants one equal value and "nin" wants none. For
					   // example, type "HOME" with list ["home","work"] passes "in" and fails
					   // "nin".
					   if(category.equalsIgnoreCase("Location"))
					   {
						   /*
						    * Check for the states in a list
						    */
						   JSONArray stateList = condition.getJSONArray("value");
						   String myState = cdata.getLocationType().toString();
						   if(myState != null && myState.length() > 0)
						   {
							   boolean stateExist = false;
							   boolean stateNotExist = true;
							   // An empty or missing value list adds no result for this condition,
							   // so it neither passes nor fails the rule.
							   if(stateList != null && stateList.length() > 0)
							   {
								   for(int v = 0; v < stateList.length(); v++)
								   {
									   String checkState = stateList.getString(v);
									   if(operator.equalsIgnoreCase("in"))
									   {
										   if(myState.equalsIgnoreCase(checkState))
										   {
											   stateExist  = true;
											   break;
										   }
									   }
									   else
									   {
										   if(operator.equalsIgnoreCase("nin"))
										   {
											   if(myState.equalsIgnoreCase(checkState))
											   {
												   stateNotExist = false;
												   break;
											   }
										   }
									   }
								   } 
								   
								   if(operator.equalsIgnoreCase("in"))
								   {
									   if(stateExist)
										   res.add(true);
									   else
										   res.add(false);
								   }
								   else
								   {
									   if(operator.equalsIgnoreCase("nin"))
									   {
										   if(stateNotExist)
											   res.add(true);
										   else
											   res.add(false); 
									   }
								   }
							   }
						   }
					   }
					   else if(category.equalsIgnoreCase("Geo"))
					   {
						   // Geo finds the geo metrics key equal to the condition's operand,
						   // ignoring case, and tests its string value the same way as Location.
						   // If no key matches, or the metrics are empty, the condition adds no
						   // result.
						   JSONArray values = condition.getJSONArray("value");
						   JSONObject geo = cdata.getGeoMetricsData();
						   if(geo != null && geo.length() > 0)
						   {
							   Iterator keyIterator = geo.keys();
							   if(keyIterator != null)
							   {
								   while(keyIterator.hasNext())
								   {
									   String key = (String)keyIterator.next();
									   if(key.equalsIgnoreCase(operand))
									   {
										   try
										   {
											   String stateVal = (String)geo.get(key);
											   if(values != null && values.length() > 0 && stateVal != null)
											   {
												    boolean stateExists = false;
												    boolean stateNotExists = true;
												    for(int sx = 0; sx < values.length(); sx++)
												    {
													     String va = values.getString(sx);
													     if(operator.equalsIgnoreCase("in"))
													     {
													    	 if(va.equalsIgnoreCase(stateVal))
													    	 {
													    		  stateExists = true;
													    		  break;
													    	 }
													     }
													     else if(operator.equalsIgnoreCase("nin"))
													     {
													    	 if(va.equalsIgnoreCase(stateVal))
													    	 {
													    		  stateNotExists = false;
													    		  break;
													    	 }
													     }
												    }
												    
												    if(operator.equalsIgnoreCase("in"))
												    {
												    	if(stateExists)
												    		res.add(true);
												    	else
												    		res.add(false);
												    }
												    else if(operator.equalsIgnoreCase("nin"))
												    {
												    	if(stateNotExists)
												    		res.add(true);
												    	else
												    		res.add(false);
												    }
											   }
										   }
										   catch(Exception exception) { }
										   // Only the first matching key is examined, even when
										   // reading its value failed.
										   break;
									   }
								   }
							   }
						   }
					   }
				  }
			  }
			  catch(Exception exception) { }
		  }
	  }
	    
	  if(res.size() > 0)
	  {
		  int num = 0;
		  for(Boolean r : res)
		  {
			  if(r.booleanValue())
				  num++;
		  }
		  
		  if(res.size() == num)
			  matched = true;
		  else
			  matched = false;
	  }
	  else
		  matched = true;
	  return matched;
  }
  
  /*
   * Return true if has any where conditions otherwise return false.
   */
  public boolean hasWhere()
  {
	  boolean exist = false;
	  if(whereConditions != null && whereConditions.length() > 0)
		  exist = true;
	  return exist;
  }
  
  /*
   * Check the location conditions against the current context.
   */
  public boolean matchesWhere(ContextData cdata)
  {
	  // With no where conditions this returns true, matching how matchesContext treats an inactive
	  // dimension.
	  boolean matched = false;
	  if(whereConditions != null && whereConditions.length() > 0)
	  {
		  boolean finalState = evaluateWhere(whereConditions, cdata);
		  if(finalState)
			  matched = true;
		  else
			  matched = false;
	  }
	  else
	  {
		  matched = true;
	  }
	  return matched;
  }
  
  /**
   * Scans EventTracker.pendingEvents, a static array shared with the tracker, for an entry whose
   * "key" equals the given name ignoring case. An entry that cannot be read ends the scan through
   * the catch, and the result is then false.
   */
  private boolean isRegisteredKey(String key)
  {
	  boolean registrered = false;
	  try
	  {
		  for(int c = 0; c < EventTracker.pendingEvents.length(); c++)
		   {
			   JSONObject data = EventTracker.pendingEvents.getJSONObject(c);
			   if(data != null)
			   {
				   String k = data.getString("key");
				   if(k.equalsIgnoreCase(key))
				   {
					   registrered = true;
					   break;
				   }
			   }
		   }
	  }
	  catch(Exception exception) { }
	  return registrered;
  }
  
  /**
   * Each "eq" condition states whether the event named by its operand must be pending (value true)
   * or must not be (value false), and all such conditions must hold. Conditions with other
   * operators add no result. A null or empty event data string skips every check. Both of these
   * cases leave the method returning true. For example, operand "purchase" with value true passes
   * only while a pending event keyed "purchase" exists.
   */
  private boolean matchesEventFlags(JSONArray whatConditions, String eventData)
  {
	  boolean matched = false;
	  ArrayList<Boolean> res = new ArrayList<Boolean>();
	  if(whatConditions != null && whatConditions.length() > 0 && eventData != null && eventData.length() > 0)
	  {
		  for(int c = 0; c < whatConditions.length(); c++)
		  {
			  try
			  {
				  JSONObject condition = whatConditions.getJSONObject(c);
				  if(condition != null)
				  {
					  String field = condition.getString("operand");
					  String operator = condition.getString("operator");
					  // A value that is not a boolean throws here, so the catch drops the whole
					  // condition instead of failing it.
					  boolean yes = condition.getBoolean("value");
					  if(field == null || field.length() <= 0 ||
						 operator == null || operator.length() <= 0)
						  continue;
					  
					  if(operator.equalsIgnoreCase("eq"))
					  {
						  if(yes)
						  {
							  if(isRegisteredKey(field))
								  res.add(true);
							  else
								  res.add(false);
						  }
						  else
						  {
							  if(!isRegisteredKey(field))
								  res.add(true);
							  else
								   res.add(false);
						  }
					  }
				  }
			  }
			  catch(Exception exception) { }
		  }
	  }
	   
	  if(res.size() > 0)
	  {
		  int num = 0;
		  for(Boolean r : res)
		  {
			  if(r.booleanValue())
				  num++;
		  }
		  
		  if(res.size() == num)
			  matched = true;
		  else
			  matched = false;
	  }
	  else
		  matched = true;
	  return matched;
  }
  
  /*
   * Return true if any what conditions exist, otherwise return false.
   */
  public boolean hasWhat()
  {
	  boolean exist = false;
	  if(whatConditions != null && whatConditions.length() > 0)
		  exist = true;
	  return exist;
  }
  
  /*
   * Return true if the what conditions match the current event data, otherwise return false
   */
  public boolean matchesWhat(ContextData cdata)
  {
	  boolean matched = false;
	  if(whatConditions != null && whatConditions.length() > 0)
	  {
		  boolean finalState = matchesEventFlags(whatConditions, cdata.getEventData());
		  if(finalState)
			  matched = true;
		  else
			  matched = false;
	  }
	  else
	  {
		  matched = true;
	  }
	  return matched;
  }
  
  /**
   * First collects the user's value for field into one of two holders: myValue, a string, for the
   * atrisk operand and the Device section; or actualValue, any object, for App Usage and Custom
   * Vars. The operator then compares that value with the rule's value. A missing user value makes
   * the numeric comparisons and eq/ne false and nin true. Cast and null errors are not caught here
   * and reach the caller's catch.
   */
  private boolean matchesCondition(ContextData cdata, String field, String operator, String section, Object value)
  {
	  boolean matched = false;
	  String myValue = null;
	  JSONArray myArray = null;
	  Object actualValue = null;
	  
	  if(field.equalsIgnoreCase("atrisk")) 
	  { 
		  
		  // In every section but Device, atrisk is compared as the fixed string "True", so "eq"
		  // with value "true" passes because case is ignored.
		  myValue = "True"; 
	  }
	  
	  if(section.equalsIgnoreCase("Demographics"))
	  {
	  }
	  
	  if(section.equalsIgnoreCase("Interests"))
	  {
	  
	  }
	  
	  if(section.equalsIgnoreCase("Device"))
	  {
		   // Device looks up the device metrics key equal to field ignoring case, reads its value
		   // as a string into myValue, and stops at the first match.
		   // A pv or av value with a colon is compared with pva or ava, which hold the version with
		   // colons for dots.
		   JSONObject deviceData = cdata.getDeviceMetricsData();
		   if(deviceData != null && deviceData.length() > 0)
		   {
			   
			   Iterator keyIterator = deviceData.keys();
			   if(keyIterator != null)
			   {
				   while(keyIterator.hasNext())
				   {
					   String key = (String)keyIterator.next();
					   
					   if(field.equalsIgnoreCase("pv"))
					   {
						   String ruleVersion = (String)value;
						   if(ruleVersion.contains(":"))
							   field = "pva";
					   }
					   else if(field.equalsIgnoreCase("av"))
					   {
						   String ruleVersion = (String)value;
						   if(ruleVersion.contains(":"))
							   field = "ava";
					   }
					   
					   if(key.equalsIgnoreCase(field))
					   {
						   try
						   {
							   myValue = (String)deviceData.get(key);
						   }
						   catch(Exception exception) { }
						   break;
					   }
				   }
			   }
		   }
	  }
	  
	  if(section.equalsIgnoreCase("App Usage"))
	  {
		   // App Usage takes the matching profile value with whatever type the JSON holds, so the
		   // numeric operators below depend on that stored type.
		   JSONObject profileData = cdata.getProfileData();
		   if(profileData != null && profileData.length() > 0)
		   {
			  try
			  {
				   Iterator keyIterator = profileData.keys();
				   if(keyIterator != null)
				   {
					   while(keyIterator.hasNext())
					   {
						   String key = (String)keyIterator.next();
						   if(key.equalsIgnoreCase(field))
						   {
							   try
							   {
								   actualValue = profileData.get(key);
							   }
							   catch(Exception exception) { }
							   break;
						   }
					   }
				   }
			  }
			  catch(Exception exception) { }
		   }
	  }
	  
	  if(section.equalsIgnoreCase("Custom Vars"))
	  {
		  HashMap variables = cdata.getVariablesData();
		  if(variables != null && variables.keySet() != null && variables.keySet().size() > 0)
		  {
			  // Three possible names : field, _field, _custom_field
			  boolean possibilityOne = false;
			  boolean possibilityTwo = false;
			  boolean possibilityThree = false;
			  
			  // Keys are tried in order: "_" + field, then "_custom_" + field, then field without
			  // a leading "_custom_", and the first one present supplies the value. For field
			  // "age" the keys tried are "_age" and "_custom_age"; for "_custom_age" the third try
			  // is "age".
			  possibilityOne = variables.containsKey("_" + field);
			  possibilityTwo = variables.containsKey("_custom_" + field);
			  
			  String mayCustomField = "";
			  if(field.startsWith("_custom_"))
			  {
				  // 8 is the length of the "_custom_" prefix being removed.
				  mayCustomField = field.substring(8);
				  possibilityThree =  variables.containsKey(mayCustomField);
			  }
			  
			  if(possibilityOne || possibilityTwo || possibilityThree)
			  {
				  if(possibilityOne)
				  {
					  actualValue = variables.get("_" + field);
				  }
				  else if(possibilityTwo)
				  {
					  actualValue = variables.get("_custom_" + field);
				  }
				  else if(possibilityThree)
				  {
					  actualValue = variables.get(mayCustomField);
				  }
			  }
		  }
	  }
	  
	  // minutes, hours and days treat the stored value as a count of whole units since the epoch.
	  // They pass once at least the rule's number of units has elapsed. For example, a stored
	  // minute count of 29000000 with value 30 passes once the current epoch minute reaches
	  // 29000030.
	  // The stored count may be an Integer or a Long.
	  if(operator.equalsIgnoreCase("minutes"))
	  {
		  if(actualValue.getClass() == Integer.class || actualValue.getClass() == Long.class)
		  {
			  Long savedTime = ((Number)actualValue).longValue();
			  Integer minutesSet = (Integer)value;
			  
			  Long time = System.currentTimeMillis();
			  int timeInSeconds = (int)(time / 1000);
			  int timeInMinutes = timeInSeconds / 60;
			  int timeDiff = (int)(timeInMinutes - savedTime.longValue());
			  if(timeDiff >= minutesSet.intValue())
				  matched = true;
			  else
				  matched = false;
		  }
	  }
	  else if(operator.equalsIgnoreCase("hours"))
	  {
		  Long savedTime = ((Number)actualValue).longValue();
		  Integer hoursSet = (Integer)value;
		  
		  Long time = System.currentTimeMillis();
		  int timeInMinutes = (int)(time / 1000 / 60);
		  int timeInHours = timeInMinutes / 60;
		  int timeDiff = (int)(timeInHours - savedTime.longValue());
		  if(timeDiff >= hoursSet.intValue())
			  matched = true;
		  else
			  matched = false;
	  }
	  else if(operator.equalsIgnoreCase("days"))
	  {
		  Long savedTime = ((Number)actualValue).longValue();
		  Integer daysSet = (Integer)value;
		  
		  Long time = System.currentTimeMillis();
		  int timeInHours = (int)(time / 1000 / 60 / 60);
		  int timeInDays = timeInHours / 24;
		  int timeDiff = (int)(timeInDays - savedTime.longValue());
		  if(timeDiff >= daysSet.intValue())
			  matched = true;
		  else
			  matched = false;
	  }
	  else if(operator.equalsIgnoreCase("gt"))
	  {
		  // gt, lt, gte and lte choose the comparison by the class of the stored value and cast
		  // the rule's value to that same class. A class outside Integer, Long, Float and Double,
		  // or no stored value, leaves false.
		  // For Long, Float and Double the rule's number is converted, since JSON gives Integer or
		  // Double.
		  if(actualValue != null)
		  {
			  
			  if(actualValue.getClass() == Integer.class)
			  {
				  Integer ival = (Integer)actualValue;
				  Integer value1 = (Integer)value;
				  if(ival.intValue() > value1.intValue())
					  matched = true;
				  else
					  matched = false;
			  }
			  else if(actualValue.getClass() == Long.class)
			  {
				  Long ival = (Long)actualValue;
				  Long value1 = ((Number)value).longValue();
				  if(ival > value1)
					  matched = true;
				  else
					  matched = false;
			  }
			  else if(actualValue.getClass() == Float.class)
			  {
				  Float ival = (Float)actualValue;
				  Float value1 = ((Number)value).floatValue();
				  if(ival > value1)
					  matched = true;
				  else
					  matched = false;
			  }
			  else if(actualValue.getClass() == Double.class)
			  {
				  Double ival = (Double)actualValue;
				  Double value1 = ((Number)value).doubleValue();
				  if(ival > value1)
					  matched = true;
				  else
					  matched = false;
			  }
		  }
		
	  }
	  else if(operator.equalsIgnoreCase("lt"))
	  {
		  if(actualValue != null)
		  {
			  if(actualValue.getClass() == Integer.class)
			  {
				  Integer ival = (Integer)actualValue;
				  Integer value1 = (Integer)value;
				  if(ival.intValue() < value1.intValue())
					  matched = true;
				  else
					  matched = false;
			  }
			  else if(actualValue.getClass() == Long.class)
			  {
				    Long ival = (Long)actualValue;
				    Long value1 = ((Number)value).longValue();
					if(ival < value1)
						matched = true;
					else
						matched = false;
			  }
			  else if(actualValue.getClass() == Float.class)
			  {
				    Float ival = (Float)actualValue;
				    Float value1 = ((Number)value).floatValue();
					if(ival < value1)
						matched = true;
					else
						matched = false;
				  
			  }
			  else if(actualValue.getClass() == Double.class)
			  {
				    Double ival = (Double)actualValue;
				    Double value1 = ((Number)value).doubleValue();
					if(ival < value1)
						matched = true;
					else
						matched = false;
			  }
		}
		
	  }
	  else if(operator.equalsIgnoreCase("gte"))
	  {
		 if(actualValue != null)
		 {
			 if(actualValue.getClass() == Integer.class)
			 {
				 Integer ival = (Integer)actualValue;
				 Integer value1 = (Integer)value;
				 if(ival.intValue() >= value1.intValue())
					 matched = true;
				 else
					 matched = false;
			 }
			 else if(actualValue.getClass() == Long.class)
			 {
				 Long ival = (Long)actualValue;
				 Long value1 = ((Number)value).longValue();
				 if(ival >= value1)
					 matched = true;
				 else
					 matched = false;
			 }
			 else if(actualValue.getClass() == Float.class)
			 {
				 Float ival = (Float)actualValue;
				 Float value1 = ((Number)value).floatValue();
				 if(ival >= value1)
					 matched = true;
				 else
					 matched = false;
			 }
			 else if(actualValue.getClass() == Double.class)
			 {
				 Double ival = (Double)actualValue;
				 Double value1 = ((Number)value).doubleValue();
				 if(ival >= value1)
					 matched = true;
				 else
					 matched = false;
			 }
		 }
	  }
	  else if(operator.equalsIgnoreCase("lte"))
	  {
		  if(actualValue != null)
		  {
			  if(actualValue.getClass() == Integer.class)
			  {
				  Integer ival = (Integer)actualValue;
				  Integer value1 = (Integer)value;
				  if(ival.intValue() <= value1.intValue())
					  matched = true;
				  else
					  matched = false;
			  }
			  else if(actualValue.getClass() == Long.class)
			  {
				    Long ival = (Long)actualValue;
				    Long value1 = ((Number)value).longValue();
					if(ival <= value1)
						matched = true;
					else
						matched = false;
			  }
			  else if(actualValue.getClass() == Float.class)
			  {
				    Float ival = (Float)actualValue;
				    Float value1 = ((Number)value).floatValue();
					if(ival <= value1)
						matched = true;
					else
						matched = false;
			  }
			  else if(actualValue.getClass() == Double.class)
			  {
				    Double ival = (Double)actualValue;
				    Double value1 = ((Number)value).doubleValue();
					if(ival <= value1)
						matched = true;
					else
						matched = false;
			  }
		  }
	  }
	  else if(operator.equalsIgnoreCase("eq"))
	  {
		  // eq prefers the string myValue and compares it ignoring case. Otherwise it compares
		  // actualValue by its class: strings ignoring case, and numbers through equals after
		  // casting the rule's value to the stored class. So the rule's value must have the same
		  // boxed type as the stored value.
		  if(myValue != null)
		  {
			  
			  if(((String)value).equalsIgnoreCase(myValue))
				  matched = true;
			  else
				  matched = false;
		  }
		  else
		  {
			  
			  if(actualValue != null)
			  {
				  if(actualValue.getClass() == String.class)
				  {
					  if(((String)actualValue).equalsIgnoreCase((String)value))
						  matched = true;
					  else
						  matched = false;
				  }
				  else if(actualValue.getClass() == Integer.class)
				  {
					  if(((Integer)actualValue).equals((Integer)value))
						  matched = true;
					  else
						  matched = false;
				  }
				  else if(actualValue.getClass() == Long.class)
				  {
					  if(((Long)actualValue).equals(((Number)value).longValue()))
						  matched = true;
					  else
						  matched = false;
				  }
				  else if(actualValue.getClass() == Float.class)
				  {
					  if(((Float)actualValue).equals(((Number)value).floatValue()))
						  matched = true;
					  else
						  matched = false;
				  }
				  else if(actualValue.getClass() == Double.class)
				  {
					  if(((Double)actualValue).equals(((Number)value).doubleValue()))
						  matched = true;
					  else
						  matched = false;
				  }
			  }
		  }
		
	  }
	  else if(operator.equalsIgnoreCase("ne"))
	  {
		 // ne negates the same tests as eq, but only when a value was found; with no value it
		 // stays false.
		 if(myValue != null)
		 {
			 if(!((String)value).equalsIgnoreCase(myValue))
				 matched = true;
			 else
				 matched = false;
		 }
		 else
		 {
			 if(actualValue != null)
			 {
				 if(actualValue.getClass() == String.class)
				 {
					  if(!((String)actualValue).equalsIgnoreCase((String)value))
						  matched = true;
					  else
						  matched = false;
				 }
				 else if(actualValue.getClass() == Long.class)
				 {
					   if(!((Long)actualValue).equals(((Number)value).longValue()))
						   matched = true;
					   else
						  matched = false;
				 }
				 else if(actualValue.getClass() == Integer.class)
				 {
					   if(!((Integer)actualValue).equals((Integer)value))
						   matched = true;
					   else
						  matched = false;
				 }
				 else if(actualValue.getClass() == Float.class)
				 {
					   if(!((Float)actualValue).equals(((Number)value).floatValue()))
						   matched = true;
					   else
						  matched = false;
				 }
				 else if(actualValue.getClass() == Double.class)
				 {
					   if(!((Double)actualValue).equals(((Number)value).doubleValue()))
						   matched = true;
					   else
						  matched = false;
				 }
			 }
		 }
	  }
	  else if(operator.equalsIgnoreCase("in"))
	  {
		  // in expects the rule's value to be a JSON array of strings and passes when any
		  // non-empty entry equals the user's string value ignoring case; an empty array fails.
		  // For example, ["US","CA"] against a device value "us" passes.
		  JSONArray values = (JSONArray)value;
		  boolean augState = false;
		  
		  if(values != null && values.length() > 0)
		  {
			  for(int c = 0; c < values.length(); c++)
			  {
				  try
				  {
					  String value1 = (String)values.get(c);
					  if(value1 != null && value1.length() > 0)
					  {
						  if(myValue != null)
						  {
							  if(value1.equalsIgnoreCase(myValue))
							  {
								  augState = true;
								  break;
							  }
						  }
						  else if(myArray != null)
						  {
							  boolean condPassed = false;
							  for(int k = 0; k < myArray.length(); k++)
							  {
								  String s = (String)myArray.get(k);
								  if(value1.equalsIgnoreCase(s))
								  {
									  condPassed = true;
									  break;
								  }
							  }
							  
							  if(condPassed)
							  {
								  augState = true;
								  break;
							  }
						  }
					  }
				  }catch(Exception exception) { }
			  }
			  
			  if(augState)
				  matched = true;
			  else
				  matched = false;
		  }
		  else
			  matched = false;
		  
	  	}
		else if(operator.equalsIgnoreCase("nin"))
		{
			 // nin starts true and turns false on the first equal entry, so a user value that was
			 // never found leaves it true; an empty array still fails.
			 JSONArray values = (JSONArray)value;
			  boolean augState = true;
			  
			  if(values != null && values.length() > 0)
			  {
				  for(int c = 0; c < values.length(); c++)
				  {
					  try
					  {
						  String value1 = (String)values.get(c);
						  if(value1 != null && value1.length() > 0)
						  {
							  if(myValue != null)
							  {
								  if(value1.equalsIgnoreCase(myValue))
								  {
									  augState = false;
									  break;
								  }
							  }
							  else if(myArray != null)
							  {
								  boolean condPassed = false;
								  for(int k = 0; k < myArray.length(); k++)
								  {
									  String s = (String)myArray.get(k);
									  if(value1.equalsIgnoreCase(s))
									  {
										  condPassed = true;
										  break;
									  }
								  }
								  
								  if(condPassed)
								  {
									  augState = false;
									  break;
								  }
							  }
						  }
					  }catch(Exception exception) { }
				  }
				  
				  if(augState)
					  matched = true;
				  else
					  matched = false;
			  }
			  else
				  matched = false;
		}
		
	  return matched;
  }
  
  /**
   * Runs matchesCondition on each who condition and requires every result to be true. A condition
   * missing operand, operator, value or category is dropped rather than failed; one whose
   * comparison throws fails. If every condition is dropped, the method returns true.
   */
  private boolean matchesConditions(JSONArray conditions, ContextData cdata)
  {
	  boolean matched = false;
	  ArrayList<Boolean> res = new ArrayList<Boolean>();
	  
	  if(conditions != null && conditions.length() > 0 && cdata != null)
	  {
		  for(int c = 0; c < conditions.length(); c++)
		  {
			  try
			  {
				  JSONObject condition = conditions.getJSONObject(c);
				  if(condition != null)
				  {
					   String operand = condition.getString("operand");
					   String operator = condition.getString("operator");
					   Object value = condition.get("value");
					   String category = condition.getString("category");
					   if(operand == null || operand.length() <= 0 ||
						  operator == null || operator.length() <= 0)
					   {
						   continue;
					   }
					   
					   boolean passed = false;
					   try
					   {
						   passed = matchesCondition(cdata, operand, operator, category, value);
					   }
					   catch(Exception exception) { }
					   res.add(passed);
				  }
			  }
			  catch(Exception exception) { }
		  }
	  }
	  
	  if(res.size() > 0)
	  {
		  int num = 0;
		  for(Boolean r : res)
		  {
			  if(r.booleanValue())
				  num++;
		  }
		  
		  if(res.size() == num)
			  matched = true;
		  else
			  matched = false;
	  }
	  else
		  matched = true;
	  return matched;
  }
  
  /**
   * Evaluates conditions the same way as matchesConditions, except that every operand must be one
   * of the listed device-style names. The first operand outside that list returns -2 at once, even
   * if earlier conditions already failed. No usable conditions gives 0.
   */
  private int checkConditions(JSONArray conditions, ContextData cdata)
  {
	  int res = 0; // Returns 0 when all conditions match, -1 when any fails, -2 for an unsupported operand
	  ArrayList<Boolean> results = new ArrayList<Boolean>();
	  
	  if(conditions != null && conditions.length() > 0 && cdata != null)
	  {
		  for(int c = 0; c < conditions.length(); c++)
		  {
			  try
			  {
				  JSONObject condition = conditions.getJSONObject(c);
				  if(condition != null)
				  {
					   String operand = condition.getString("operand");
					   String operator = condition.getString("operator");
					   Object value = condition.get("value");
					   String category = condition.getString("category");
					   if(operand == null || operand.length() <= 0 ||
						  operator == null || operator.length() <= 0)
					   {
						   continue;
					   }
					   
					   boolean validCondition = true;
					   if(operand.equalsIgnoreCase("did") || operand.equalsIgnoreCase("d") ||
						  operand.equalsIgnoreCase("c") || operand.equalsIgnoreCase("cc") ||
						  operand.equalsIgnoreCase("p") || operand.equalsIgnoreCase("pv") ||
						  operand.equalsIgnoreCase("r") || operand.equalsIgnoreCase("l") ||
						  operand.equalsIgnoreCase("tz") || operand.equalsIgnoreCase("av") ||
						  operand.equalsIgnoreCase("ap") || operand.equalsIgnoreCase("ac"))
					   {
					   	   validCondition = true;
					   }	
					   else
						   validCondition = false;
					   
					   if(validCondition)
					   {
						   boolean passed = false;
						   try
						   {
							   passed = matchesCondition(cdata, operand, operator, category, value);
						   }
						   catch(Exception exception) { }
						   results.add(passed);
					   }
					   else
						   return -2; // As this audience doesn't match any, so its not possible for this user to get it
					   
				   }
			   }
			  catch(Exception exception) { }
		  }
	   }
	  
	  if(results.size() > 0)
	  {
		  int num = 0;
		  for(Boolean r : results)
		  {
			  if(r.booleanValue())
				  num++;
		  }
		  
		  // Internally 1 means every result passed and 0 means at least one failed; the block
		  // after this maps those to the public codes 0 and -1.
		  if(results.size() == num)
			  res = 1;
		  else
			  res = 0;
	  }
	  else
	  {
		  res = 1;
	  }
	  
	  if(res == 0)
		  return -1;
	  else
		  return 0;
  }
  
  /*
   * Return true when who conditions exist otherwise return false.
   */
  public boolean hasWho()
  {
	  boolean exists = false;
	  if(whoConditions != null && whoConditions.length() > 0)
	  {
		  exists = true;
	  }
	  return exists;
  }
  
  /*
   * Return true if who condition matches otherwise return false.
   */
  public boolean matchesWho(ContextData cdata)
  {
	  boolean matched = false;
	  if(whoConditions != null && whoConditions.length() > 0)
	  {
		  boolean finalState = matchesConditions(whoConditions, cdata);
		  if(finalState)
			  matched = true;
		  else
			  matched = false;
	  }
	  else
	  {
		  matched = true;
	  }
	  return matched;
  }
  
  /**
   * Returns checkConditions' code, or 0 when there are no who conditions, so 0 covers both "all
   * passed" and "nothing to check". For example, failing conditions on operand "tz" give -1, and
   * any operand outside the device list gives -2.
   */
  public int getWhoStatus(ContextData cdata)
  {
	  int status = 0;
	  if(whoConditions != null && whoConditions.length() > 0)
	  {
		  status = checkConditions(whoConditions, cdata);
	  }
	  else
	  {
		  status = 0;
	  }
	  return status;
  }
  
  /*
   * If the rule is expired then return true otherwise return false.
   */
  public boolean isExpired()
  {
	  // Applies only when both start and end are positive epoch milliseconds, and then reports
	  // true both after the end and before the start. For a window of 1000..2000, times 500 and
	  // 2500 are expired and 1500 is not. A rule without both dates never expires.
	  boolean expired = false;
	  long et = endTime;
	  long st = startTime;
	  
	  if(et > 0 && st > 0)
	  {
		  if(System.currentTimeMillis() > et || (System.currentTimeMillis() < st))
			  expired = true;
	  }
	  return expired;
  }
  
  /**
   * Asks ActivityManager for the single top task and returns its package name only when it equals
   * this app's package ignoring case. Any other package yields an empty string, and any failure
   * such as an empty task list yields null.
   */
  private String getForegroundPackage(Context context)
  {
	  String pkg = "";
	  try
	  {
		  ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		  List tasks = am.getRunningTasks(1);
		  RunningTaskInfo rti = (RunningTaskInfo)tasks.get(0);
		  pkg = rti.topActivity.getPackageName();
		  if(!pkg.equalsIgnoreCase(context.getPackageName()))
		  {
			  pkg = "";
		  }
	  }catch(Exception exception) { pkg = null; }
	  
	  return pkg;
  }
  
  /**
   * Returns -1 for "always", the parsed count for a numeric showMode, and 0 when showMode is empty
   * or not a number; for example "3" gives 3 and "abc" gives 0.
   */
  public int getFrequencyCap()
  {
	  int numCap = 0;
	  if(showMode.equalsIgnoreCase("always"))
	  {
		  numCap = -1;
	  }
	  else
	  {
		   try
		   {
			   numCap = Integer.parseInt(showMode); 
		   }
		   catch(Exception exception) { }
	  }
	  return numCap;
  }
  
  /*
   * If its possible to show this rule then return true otherwise false.
   * ruleType : RATING, SURVEY, IN-APP, etc
   * context : current context
   * numAlreadyShown : An integer number for showing number of times this was shown
   * alreadyShownDates : number of times shown, keyed by day start time in milliseconds
   */
  public boolean canShow(String ruleType, Context context, int numAlreadyShown, JSONObject alreadyShownDates)
  {
	  // Checks run in order, and the first failure returns false: the active window when a start
	  // time is set, the foreground package for IN-APP, RATING and SURVEY, the total cap from
	  // showMode, then the per-day range cap. Passing every check that applies returns true.
	  long st = startTime;
	  long et = endTime;
	  
	  // Unlike isExpired, only the start time needs to be positive for this window check to run.
	  // Without a positive end time the window stays open after the start.
	  if(st > 0)
	  {
		  if(System.currentTimeMillis() < st || (et > 0 && System.currentTimeMillis() > et))
			  return false;	  
	  }
	  
	  boolean freq = false;
	  
	  String foregroundPackage = getForegroundPackage(context);
	  
	  if(ruleType.equalsIgnoreCase("IN-APP") || ruleType.equalsIgnoreCase("RATING") 
	  || ruleType.equalsIgnoreCase("SURVEY"))
	  {
		  if(foregroundPackage != null)
		  {
			  if (!foregroundPackage.equalsIgnoreCase(context.getPackageName()))
			  {
				  return false;
			  }
		  }
	  }
	  
	   if(showMode.equalsIgnoreCase("always"))
	   {
		    freq = true;
	   }
	   else
	   {
		   int max = 0;
		   try
		   {
			   max = Integer.parseInt(showMode); 
		   }
		   catch(Exception exception) { }
		   
		   // "always", a non-numeric showMode, or a number of 0 or less means no total cap. With
		   // showMode "3", numAlreadyShown 2 passes and 3 fails.
		   if(max <= 0)
			   freq = true;
		   else
		   {
			   if(numAlreadyShown < max)
				   freq = true;
			   else
				   freq = false;
		   }
	   }
	   
	   if(!freq)
		   return freq;
	   
	   
	   // The range check runs only when rangeStatus, rangeValue and pastDays are all non-empty,
	   // both numbers parse, and rangeValue is not 0. Otherwise, or when alreadyShownDates has no
	   // keys, canShow returns true here.
	   if(rangeStatus != null && rangeStatus.length() > 0 && rangeValue != null 
	   && rangeValue.length() > 0 && pastDays != null && pastDays.length() > 0)
	   {
		   int numRangeVal = 0;
		   int numDaysBack = -1;
		   try
		   {
			   numRangeVal = Integer.parseInt(rangeValue); 
			   numDaysBack = Integer.parseInt(pastDays);
		   }
		   catch(Exception exception) { }
		   
		   if(numRangeVal != 0 && numDaysBack != -1 && alreadyShownDates != null)
		   {
			   if( (alreadyShownDates != null) && (alreadyShownDates.keys() != null) 
			    && (alreadyShownDates.keys().hasNext()))
			   {
				   // date wise already shown
				  int numShowOnFreq = 0;
				  boolean continueOrNot = true;
				  boolean rangeCalculation = false;
				  Date trackedDateKey = null;
				  Date rangeStartDate = null;
				  
				  // pastDays 0 counts every day in alreadyShownDates. Otherwise the window is
				  // today's local midnight plus the numDaysBack - 1 midnights before it: pastDays
				  // 7 counts today and the six previous days, and pastDays 1 counts only today.
				  if(numDaysBack == 0)
					  rangeCalculation = true;
				  else
				  {
					  Calendar c = Calendar.getInstance();
					  c.setTime(new Date());
					  c.set(Calendar.HOUR_OF_DAY, 0);
					  c.set(Calendar.MINUTE, 0);
					  c.set(Calendar.SECOND, 0);
					  c.set(Calendar.MILLISECOND, 0);
					  trackedDateKey = c.getTime();
					  c.add(Calendar.DAY_OF_MONTH, -1 * (numDaysBack - 1));
					  rangeStartDate = c.getTime();
					  // When the window start is today itself (pastDays 1), continueOrNot turns
					  // off the range comparison, so only the exact key for today is counted.
					  if(rangeStartDate.getTime() == trackedDateKey.getTime())
					  {
						  continueOrNot = false;
					  }
				  }
				  
				  Iterator keys = alreadyShownDates.keys();
				  while(keys.hasNext())
				  {
					  String key = (String)keys.next();
					  // Keys must be decimal millisecond strings of local midnights for the
					  // comparison with today's key to match exactly. A key that is not a number
					  // makes parseLong throw out of canShow.
					  long keyVal = Long.parseLong(key);
					  boolean okay = false;
					  
					  if(rangeCalculation)
					   okay = true;
					  else
					  {
						  if(keyVal == trackedDateKey.getTime())
						  {
							  okay = true;
						  }
						  else
						  {
							  if(continueOrNot)
							  {
								  // check need to object counting or not
								  if(keyVal >= rangeStartDate.getTime())
								  {
									  okay = true;
								  }
							  }
						  }
					  }
					  
					  if(okay)
					  {
					      try
					      {
						      // Each counted day adds its stored show count; a count that is not
						      // an integer is skipped.
						      numShowOnFreq = numShowOnFreq + alreadyShownDates.getInt(keyVal + "");
					      }
					      catch(Exception exception) { }
					  }
				  }
				  
				  // Example: rangeStatus "lt", rangeValue 3 and pastDays 7, with counts of 1 today
				  // and 1 yesterday, give 2 < 3, so the rule may show; a third show inside the
				  // window makes the total 3 and blocks it. A rangeStatus other than lt or gt
				  // falls through to true.
				  if(rangeStatus.equalsIgnoreCase("lt"))
				  {
					  if(numShowOnFreq < numRangeVal)
					  {
						  return true;
					  }
					  else
						  return false;
				  }
				  else if(rangeStatus.equalsIgnoreCase("gt"))
				  {
					  if(numShowOnFreq > numRangeVal)
					  {
						  return true;
					  }
					  else
						  return false;
				  }
			   }
		   }
	   }
	   
	   return true;
  }
}

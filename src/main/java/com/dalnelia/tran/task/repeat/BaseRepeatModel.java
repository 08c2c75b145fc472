/*
 * Parses a semicolon-separated iCalendar-style recurrence rule and, given a base due date, works
 * out the next due date and whether that date passes the rule's UNTIL bound. All of the work
 * happens once, when the constructor calls parseFREQ; the getters then read the stored fields. The
 * next date first looks for a later listed day in the same week (BYDAY) or month (BYMONTHDAY).
 * Only when none is found does it step ahead by INTERVAL units of the frequency and take the first
 * listed day there. getTextRRule and getUntilText turn the parsed fields into display strings.
 */
package com.dalnelia.tran.task.repeat;

import android.content.Context;
import android.text.TextUtils;

import com.dalnelia.tran.Utilities.C;
import com.dalnelia.tran.calendar.R;
import com.dalnelia.tran.calendar.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class BaseRepeatModel {

    public static final String DAILY = "DAILY";
    public static final String WEEKLY = "WEEKLY";
    public static final String MONTHLY = "MONTHLY";
    public static final String YEARLY = "YEARLY";

    /**
     * Stays 1 when the rule has no INTERVAL item; it counts the days, weeks, months or years
     * stepped.
     */
    private int INTERVAL = 1;

    /**
     * Stays null when no item names a frequency.
     */
    private String FREQ;

    /**
     * Raw values of BYDAY, BYMONTHDAY and UNTIL; empty when absent, which the date logic treats as
     * no constraint.
     */
    private String byDay = "";
    private String byMonthDay = "";
    private String data;
    private String until = "";

    private boolean isComplete = false;
    /**
     * Stays null unless both the rule and the base due date are non-empty.
     */
    private String nextDueDate;
    /**
     * Null means no UNTIL item; isComplete and getUntilText both depend on this.
     */
    private Date untilDate;

    public BaseRepeatModel(String data, String baseDueDay) {
        this.data = data;

        parseFREQ(data, baseDueDay);
    }

    /**
     * Calling this again parses into the same fields, and values that the new rule lacks, such as
     * byDay or untilDate, keep their earlier contents.
     */
    public void parseFREQ(String data, String baseDueDay) {

        if (!TextUtils.isEmpty(data)) {

            // Items are matched by substring, so FREQ=WEEKLY sets WEEKLY, and a later frequency
            // item overrides an earlier one.
            for (String item : data.split(";")) {
                if (item.contains(DAILY)) {
                    setFREQ(DAILY);
                } else if (item.contains(WEEKLY)) {
                    setFREQ(WEEKLY);
                } else if (item.contains(MONTHLY)) {
                    setFREQ(MONTHLY);
                } else if (item.contains(YEARLY)) {
                    setFREQ(YEARLY);
                }

                if (item.contains("INTERVAL")) {
                    // The value must be a plain integer, because Integer.parseInt throws
                    // NumberFormatException on anything else; INTERVAL=2 gives 2.
                    setINTERVAL(Integer.parseInt(item.replace("INTERVAL=", "")));
                }

                if (item.contains("BYDAY")) {
                    // Kept as a raw list such as MO,WE,FR; days are later tested by substring, so
                    // their order and separators do not matter.
                    byDay = item.replace("BYDAY=", "");
                }

                if (item.contains("BYMONTHDAY=")) {
                    byMonthDay = item.replace("BYMONTHDAY=", "");
                }

                if (item.contains("UNTIL=")) {
                    until = item.replace("UNTIL=", "");
                    // UNTIL is read with the same iCal time helper as baseDueDay.
                    untilDate = Utilities.getDateFromICalTime(until);
                }

            }

            if (!TextUtils.isEmpty(baseDueDay)) {
                //Calculate nextDueDate
                Date date = Utilities.getDateFromICalTime(baseDueDay);

                Calendar duedateCalendar = Calendar.getInstance();
                // Weeks run from Sunday, as the rule's WKST=SU, whatever the device locale.
                duedateCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
                duedateCalendar.setTime(date);

                boolean isNext = true;

                // BYDAY takes precedence over BYMONTHDAY when both are set, so only one of the two
                // same-period scans runs.
                if (!TextUtils.isEmpty(byDay)) {

                    int dueDateOfWeek = duedateCalendar.get(Calendar.DAY_OF_WEEK);

                    // Scans only the days after the due day, up to Saturday, so the first listed
                    // later day of the same Sunday-to-Saturday week is chosen. Example: due
                    // Wednesday with BYDAY=MO,FR checks Thursday, then Friday, and moves to that
                    // week's Friday. A Saturday due day never enters the loop.
                    while (dueDateOfWeek < Calendar.SATURDAY) {
                        dueDateOfWeek++;

                        if (dueDateOfWeek == Calendar.SUNDAY && byDay.contains("SU")) {
                            duedateCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                            isNext = false;
                            break;
                        }

                        if (dueDateOfWeek == Calendar.MONDAY && byDay.contains("MO")) {
                            duedateCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                            isNext = false;
                            break;
                        }

                        if (dueDateOfWeek == Calendar.TUESDAY && byDay.contains("TU")) {
                            duedateCalendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                            isNext = false;
                            break;
                        }

                        if (dueDateOfWeek == Calendar.WEDNESDAY && byDay.contains("WE")) {
                            duedateCalendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                            isNext = false;
                            break;
                        }

                        if (dueDateOfWeek == Calendar.THURSDAY && byDay.contains("TH")) {
                            duedateCalendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                            isNext = false;
                            break;
                        }

                        if (dueDateOfWeek == Calendar.FRIDAY && byDay.contains("FR")) {
                            duedateCalendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                            isNext = false;
                            break;
                        }

                        if (dueDateOfWeek == Calendar.SATURDAY && byDay.contains("SA")) {
                            duedateCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                            isNext = false;
                            break;
                        }
                    }

                } else if (!TextUtils.isEmpty(byMonthDay)) {

                    // Only days after the due day are checked, up to the month's last day. Example:
                    // due on the 10th with BYMONTHDAY=5,15 gives the 15th of the same month.
                    int dueDateOfMonth = duedateCalendar.get(Calendar.DAY_OF_MONTH);

                    while (dueDateOfMonth < duedateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                        dueDateOfMonth++;

                        if (isExist(byMonthDay, dueDateOfMonth)) {
                            duedateCalendar.set(Calendar.DAY_OF_MONTH, dueDateOfMonth);

                            isNext = false;
                            break;
                        }
                    }
                }

                // Reached when no later listed day exists in the current period, or when neither
                // BYDAY nor BYMONTHDAY is set; getFREQ() is dereferenced here, so by this point
                // the rule needs a frequency item.
                if (isNext) {

                    if (getFREQ().equals(DAILY)) {
                        duedateCalendar.add(Calendar.DAY_OF_YEAR, getINTERVAL());

                    } else if (getFREQ().equals(WEEKLY)) {
                        // Example: due Friday with BYDAY=MO,FR and INTERVAL=1 finds nothing after
                        // Friday, so the date moves ahead one week and then, below, goes back to
                        // that week's Sunday and takes the first listed day, Monday.
                        duedateCalendar.add(Calendar.WEEK_OF_YEAR, getINTERVAL());

                        if (!TextUtils.isEmpty(byDay)) {
                            // Starting from Sunday means the smallest listed day of the target
                            // week is chosen, even when it falls earlier in the week than the old
                            // due day.
                            duedateCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                            // Starts at 0 so that the first increment tests Sunday.
                            int dueDateOfWeek = 0;

                            if (!TextUtils.isEmpty(byDay)) {

                                while (dueDateOfWeek < Calendar.SATURDAY) {
                                    dueDateOfWeek++;

                                    if (dueDateOfWeek == Calendar.SUNDAY && byDay.contains("SU")) {
                                        duedateCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                                        break;
                                    }

                                    if (dueDateOfWeek == Calendar.MONDAY && byDay.contains("MO")) {
                                        duedateCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                                        break;
                                    }

                                    if (dueDateOfWeek == Calendar.TUESDAY && byDay.contains("TU")) {
                                        duedateCalendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                                        break;
                                    }

                                    if (dueDateOfWeek == Calendar.WEDNESDAY && byDay.contains("WE")) {
                                        duedateCalendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                                        break;
                                    }

                                    if (dueDateOfWeek == Calendar.THURSDAY && byDay.contains("TH")) {
                                        duedateCalendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                                        break;
                                    }

                                    if (dueDateOfWeek == Calendar.FRIDAY && byDay.contains("FR")) {
                                        duedateCalendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                                        break;
                                    }

                                    if (dueDateOfWeek == Calendar.SATURDAY && byDay.contains("SA")) {
                                        duedateCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (getFREQ().equals(MONTHLY)) {
                        // Calendar.add clamps the day to the target month's length, so 31 January
                        // plus one month lands on the last day of February before any BYMONTHDAY
                        // change.
                        duedateCalendar.add(Calendar.MONTH, getINTERVAL());

                        if (!TextUtils.isEmpty(byMonthDay)) {

                            // The minimum DAY_OF_MONTH is 1, so the scan below starts from the
                            // first of the month and picks the smallest listed day, or the month's
                            // last day when that month is shorter.
                            duedateCalendar.set(Calendar.DAY_OF_MONTH, duedateCalendar.getMinimum(Calendar.DAY_OF_MONTH));

                            int dueDateOfMonth = 0;

                            // Example: BYMONTHDAY=5,15 after a move from 20 January picks 5
                            // February; BYMONTHDAY=31 in a 30-day month gives the 30th.
                            while (dueDateOfMonth < 31) {
                                dueDateOfMonth++;

                                if (isExist(byMonthDay, dueDateOfMonth)) {
                                    duedateCalendar.set(Calendar.DAY_OF_MONTH, Math.min(dueDateOfMonth, duedateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));

                                    break;
                                }
                            }
                        }

                    } else if (getFREQ().equals(YEARLY)) {
                        // Only the year advances; BYDAY and BYMONTHDAY play no part in the yearly
                        // step.
                        duedateCalendar.add(Calendar.YEAR, getINTERVAL());
                    }
                }

                // The rule has ended when the next due date passes UNTIL.
                if (untilDate != null) {
                    // The comparison is strict, so a next date equal to UNTIL does not complete
                    // the rule.
                    if (duedateCalendar.getTimeInMillis() > untilDate.getTime()) {
                        isComplete = true;
                    }
                }

                // Stored for getNextDueDate whether or not the rule is complete.
                nextDueDate = Utilities.getICalTimeMiliSecond(duedateCalendar, false);
            }
        }
    }


    public void setFREQ(String FREQ) {
        this.FREQ = FREQ;
    }

    public void setINTERVAL(int INTERVAL) {
        this.INTERVAL = INTERVAL;
    }

    public String getFREQ() {
        return FREQ;
    }

    public int getINTERVAL() {
        return INTERVAL;
    }

    public String getNextDueDate() {
        return nextDueDate;
    }

    /**
     * Returns an empty string when there is no rule, and "custom" when the interval is below 1.
     * Day lists are shown only for an interval of 1; WEEKLY with INTERVAL=2 gives the repeat_every
     * string, then " 2 ", then the week string.
     */
    public String getTextRRule(Context context) {

        String data = "";

        if (!TextUtils.isEmpty(this.data)) {

            data = "custom";

            if (getINTERVAL() == 1) {

                if (getFREQ().equals(DAILY)) {
                    data = context.getString(R.string.repeat_every_day);
                    return data;
                }

                if (getFREQ().equals(WEEKLY)) {
                    data = TextUtils.isEmpty(byDay) ? context.getString(R.string.repeat_every_week) : context.getString(R.string.repeat_every_week) + " on " + replaceDayText(byDay);
                    return data;
                }

                if (getFREQ().equals(MONTHLY)) {
                    data = TextUtils.isEmpty(byMonthDay) ? context.getString(R.string.repeat_every_month) : context.getString(R.string.repeat_every_month) + " on " + sort(byMonthDay);
                    return data;
                }

                if (getFREQ().equals(YEARLY)) {
                    data = context.getString(R.string.repeat_every_year);
                    return data;

                }
            } else if (getINTERVAL() > 1) {

                if (getFREQ().equals(DAILY)) {
                    data = context.getString(R.string.repeat_every) + " " + getINTERVAL() + " " + context.getString(R.string.day);
                    return data;
                }
                if (getFREQ().equals(WEEKLY)) {
                    data = context.getString(R.string.repeat_every) + " " + getINTERVAL() + " " + context.getString(R.string.week);
                    return data;
                }

                if (getFREQ().equals(MONTHLY)) {
                    data = context.getString(R.string.repeat_every) + " " + getINTERVAL() + " " + context.getString(R.string.month);
                    return data;
                }

                if (getFREQ().equals(YEARLY)) {
                    data = context.getString(R.string.repeat_every) + " " + getINTERVAL() + " " + context.getString(R.string.year);
                    return data;
                }
            }
        }

        return data;
    }

    public String getByDay() {
        return byDay;
    }

    public String getByMonthDay() {
        return byMonthDay;
    }

    /**
     * Replaces each two-letter code with entries 0 to 6 of C.weeksDay in Sunday-first order and
     * keeps the separators, so SU,WE becomes entry 0, then entry 3.
     */
    private String replaceDayText(String byDay) {

        byDay = byDay.replace("SU", C.weeksDay[0])
                .replace("MO", C.weeksDay[1])
                .replace("TU", C.weeksDay[2])
                .replace("WE", C.weeksDay[3])
                .replace("TH", C.weeksDay[4])
                .replace("FR", C.weeksDay[5])
                .replace("SA", C.weeksDay[6]);

        return byDay;
    }

    /**
     * Compares each trimmed comma-separated part with the decimal form of item, so "5, 15" matches
     * 15, but "05" does not match 5.
     */
    private boolean isExist(String toString, int item) {
        boolean isExist = false;

        for (String txt : toString.split(",")) {
            if (TextUtils.equals(txt.trim(), String.valueOf(item))) {
                isExist = true;
                break;
            }
        }

        return isExist;
    }

    /**
     * Parses, sorts in ascending order and appends ", " after every number: "15,5" gives "5, 15,
     * ". Empty parts are skipped, but parts are not trimmed, so each must be bare digits or
     * Integer.parseInt throws.
     */
    private String sort(String items) {
        ArrayList<Integer> numbers = new ArrayList<>();

        for (String txt : items.split(",")) {
            if (!TextUtils.isEmpty(txt)) {
                numbers.add(Integer.parseInt(txt));
            }

        }

        Collections.sort(numbers);

        StringBuilder stringBuilder = new StringBuilder();

        for (int x : numbers) {
            stringBuilder.append(x).append(", ");
        }

        return stringBuilder.toString();
    }

    public String getUntilText(Context context) {
        // The repeat_none string appears only when no UNTIL item was parsed; otherwise the raw
        // UNTIL text goes through the display formatter.
        return untilDate == null ? context.getString(R.string.repeat_none) : Utilities.getDisplayDate(until);
    }

    /**
     * True only when a next due date was computed and it falls after UNTIL.
     */
    public boolean isComplete() {
        return isComplete;
    }

    public String getUntil() {
        return until;
    }
}

/*
 * Converts an ical4j Dur into milliseconds. Only one unit of the duration is counted.
 */
package com.dalnelia.tran.calendar.model;

import net.fortuna.ical4j.model.Dur;

public class DurWrapper {

    private static final long A_SECOND = 1000;

    private Dur dur;

    public DurWrapper(Dur dur) {
        this.dur = dur;
    }

    /**
     * The units are checked in the order days, hours, minutes, seconds, weeks, and the first
     * nonzero unit alone decides the result. For example, one day and two hours gives 86,400,000,
     * not 93,600,000. A duration with every unit at zero gives 0. A_SECOND is a long, so each
     * product is computed in long arithmetic.
     */
    public long getMilisecond() {
        long milisecond = 0;
        if (dur.getDays() != 0) {
            milisecond = 60 * 60 * 24 * A_SECOND * (long)dur.getDays();
            return milisecond;
        }
        if (dur.getHours() != 0) {
            milisecond = 60 * 60 * A_SECOND * (long)dur.getHours();
            return milisecond;
        }
        if (dur.getMinutes() != 0) {
            milisecond = 60 * A_SECOND * (long)dur.getMinutes();
            return milisecond;
        }
        if (dur.getSeconds() != 0) {
            milisecond = A_SECOND * (long)dur.getSeconds();
            return milisecond;
        }
        if (dur.getWeeks() != 0) {
            milisecond = 60 * 60 * 24 * 7 * A_SECOND * (long)dur.getWeeks();
            return milisecond;
        }
        return milisecond;
    }

}

package zensator.com.kcrdateforecaster.model;

import com.google.gson.annotations.Expose;

/**
 * The holiday API's answer to isPublicHoliday.
 */
public class PublicHoliday {

    @Expose
    public boolean isPublicHoliday;
}

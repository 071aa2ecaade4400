package com.jalrinex.reachall.utils;

import com.jalrinex.reachall.R;
import com.jalrinex.reachall.ReachAllApplication;

public class Utility {

    // the email domains allowed to log in (a subdomain of one is allowed too)
    public static String[] getEmailDomains() {
        return ReachAllApplication.getInstance().getResources().getStringArray(R.array.allowed_email_domains);
    }

    // the domain added to an RA entered without one
    public static String getEmailDomain() {
        return ReachAllApplication.getInstance().getString(R.string.default_email_domain);
    }
}

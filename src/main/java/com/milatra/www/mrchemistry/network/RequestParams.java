/*
 * Keeps one static map of form fields that the build methods overwrite and ApiClient copies into
 * each POST. Every builder clears the map first, so only the last build before a post is sent, and
 * no other build may come between building and posting. Most builders start from the same base:
 * app name, this phone's serial, its brand_model pattern and a member id. The login, account-id,
 * member and device builders set their own fixed fields instead.
 */
package com.milatra.www.mrchemistry.network;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class RequestParams {

    private static Map<String, String> params = new HashMap<>();

    /**
     * Returns the live map, not a copy; ApiClient copies it, but any other holder sees the next
     * build's contents.
     */
    public static Map<String, String> getParams() {
        return params;
    }

    /**
     * Puts the base fields plus the first pairCount name/value pairs; a pairCount outside 1 to 6,
     * such as the 0 from buildBaseParams, leaves only the base. Pairs go in after the base, so a
     * pair named "maid" or "serialid" replaces the base value, and a later pair with a repeated
     * name replaces an earlier one.
     */
    public static void buildParams(int pairCount, String maId,
                                   String paramName1, String paramValue1,
                                   String paramName2, String paramValue2,
                                   String paramName3, String paramValue3,
                                   String paramName4, String paramValue4,
                                   String paramName5, String paramValue5,
                                   String paramName6, String paramValue6) {

        params.clear();
        params.put("appname", "mrchemistry");
        params.put("serialid", Build.SERIAL);
        // Brand and model joined by an underscore; for example, brand "Foo" and model "Bar" give
        // "Foo_Bar".
        params.put("pattern", Build.BRAND + "_" + Build.MODEL);
        params.put("maid", maId);

        switch (pairCount) {
            case 1:
                params.put(paramName1, paramValue1);
                break;
            case 2:
                params.put(paramName1, paramValue1);
                params.put(paramName2, paramValue2);
                break;
            case 3:
                params.put(paramName1, paramValue1);
                params.put(paramName2, paramValue2);
                params.put(paramName3, paramValue3);
                break;

            case 4:
                params.put(paramName1, paramValue1);
                params.put(paramName2, paramValue2);
                params.put(paramName3, paramValue3);
                params.put(paramName4, paramValue4);
                break;

            case 5:
                params.put(paramName1, paramValue1);
                params.put(paramName2, paramValue2);
                params.put(paramName3, paramValue3);
                params.put(paramName4, paramValue4);
                params.put(paramName5, paramValue5);
                break;
            case 6:
                params.put(paramName1, paramValue1);
                params.put(paramName2, paramValue2);
                params.put(paramName3, paramValue3);
                params.put(paramName4, paramValue4);
                params.put(paramName5, paramValue5);
                params.put(paramName6, paramValue6);
                break;
        }
    }

    public static void buildBaseParams(String maId) {
        RequestParams.buildParams(0, maId, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Password login: account id and password replace the member id.
     */
    public static void buildLoginParams(String accid, String pswd) {
        params.clear();
        params.put("appname", "mrchemistry");
        params.put("serialid", Build.SERIAL);
        params.put("pattern", Build.BRAND + "_" + Build.MODEL);
        params.put("accid", accid);
        params.put("pswd", pswd);
    }

    /**
     * Sends only the account id, without the app name or device fields the other builders add.
     */
    public static void buildAccountIdParams(String accid) {
        params.clear();
        params.put("accid", accid);
    }

    /**
     * The unused pairs are nulls that buildParams never reads, because the count stops before
     * them.
     */
    public static void buildOnePairParams(String maId, String paramName1,
                                          String paramValue1) {
        RequestParams.buildParams(1, maId,
                paramName1, paramValue1,
                null, null,
                null, null,
                null, null,
                null, null,
                null, null);
    }

    public static void buildTwoPairParams(String maId, String paramName1,
                                          String paramValue1, String paramName2,
                                          String paramValue2) {
        RequestParams.buildParams(2, maId,
                paramName1, paramValue1,
                paramName2, paramValue2,
                null, null,
                null, null,
                null, null,
                null, null);
    }

    public static void buildThreePairParams(String maId, String paramName1,
                                            String paramValue1, String paramName2,
                                            String paramValue2, String paramName3,
                                            String paramValue3) {

        RequestParams.buildParams(3, maId,
                paramName1, paramValue1,
                paramName2, paramValue2,
                paramName3, paramValue3,
                null, null,
                null, null,
                null, null);
    }

    public static void buildFourPairParams(String maId, String paramName1,
                                           String paramValue1, String paramName2,
                                           String paramValue2, String paramName3,
                                           String paramValue3, String paramName4,
                                           String paramValue4) {

        RequestParams.buildParams(4, maId,
                paramName1, paramValue1,
                paramName2, paramValue2,
                paramName3, paramValue3,
                paramName4, paramValue4,
                null, null,
                null, null);
    }

    /**
     * Member fields for sign-in. The image key depends on matype: "0" sends it as "ma_img", any
     * other type as "maimg". No member id is included.
     */
    public static void buildMemberParams(String matype, String id, String accid, String accname, String imgurl, String pswd) {
        params.clear();
        params.put("appname", "mrchemistry");
        params.put("serialid", Build.SERIAL);
        params.put("pattern", Build.BRAND + "_" + Build.MODEL);

        params.put("matype", matype);
        params.put("id", id);
        params.put("accid", accid);
        params.put("accname", accname);
        if (matype.equals("0")) params.put("ma_img", imgurl);
        else params.put("maimg", imgurl);
        params.put("pswd", pswd);
    }

    /**
     * serialid and wdid belong to the device picked for sign-out, not this phone, while pattern is
     * still this phone's brand and model.
     */
    public static void buildDeviceParams(String serialid, String wdid, String maid) {
        params.clear();
        params.put("appname", "mrchemistry");
        params.put("pattern", Build.BRAND + "_" + Build.MODEL);

        params.put("serialid", serialid);
        params.put("maid", maid);
        params.put("wdid", wdid);
    }
}

/*
 * Looks up a fixed representative coordinate for a two-letter country code in the embedded table
 * `data`, with no network or location provider involved. getOfflineLocation is the entry point. It
 * passes the lowercased code to findCountry, and when findCountry answers with (0,0), the sign of
 * a null or empty code, it asks getMyLocation for the device's country and looks that up instead.
 * getMyLocation tries the resource configuration's country, then the default Locale's, then "gb",
 * and keeps each candidate only if isISOValid accepts it. findCountry splits `data` again and
 * scans it linearly on every call, so no state is kept between calls.
 */
package com.obnefen.treasuretracker.util

import android.content.Context
import android.location.Location
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import java.util.Locale

// Triples of lines: ISO country code, latitude, longitude
val data: String = "ad\n" +
        "42.5000\n" +
        "1.5000\n" +
        "ae\n" +
        "24.0000\n" +
        "54.0000\n" +
        "af\n" +
        "33.0000\n" +
        "65.0000\n" +
        "ag\n" +
        "17.0500\n" +
        "-61.8000\n" +
        "ai\n" +
        "18.2500\n" +
        "-63.1667\n" +
        "al\n" +
        "41.0000\n" +
        "20.0000\n" +
        "am\n" +
        "40.0000\n" +
        "45.0000\n" +
        "an\n" +
        "12.2500\n" +
        "-68.7500\n" +
        "ao\n" +
        "-12.5000\n" +
        "18.5000\n" +
        "ap\n" +
        "35.0000\n" +
        "105.0000\n" +
        "aq\n" +
        "-90.0000\n" +
        "0.0000\n" +
        "ar\n" +
        "-34.0000\n" +
        "-64.0000\n" +
        "as\n" +
        "-14.3333\n" +
        "-170.0000\n" +
        "at\n" +
        "47.3333\n" +
        "13.3333\n" +
        "au\n" +
        "-27.0000\n" +
        "133.0000\n" +
        "aw\n" +
        "12.5000\n" +
        "-69.9667\n" +
        "az\n" +
        "40.5000\n" +
        "47.5000\n" +
        "ba\n" +
        "44.0000\n" +
        "18.0000\n" +
        "bb\n" +
        "13.1667\n" +
        "-59.5333\n" +
        "bd\n" +
        "24.0000\n" +
        "90.0000\n" +
        "be\n" +
        "50.8333\n" +
        "4.0000\n" +
        "bf\n" +
        "13.0000\n" +
        "-2.0000\n" +
        "bg\n" +
        "43.0000\n" +
        "25.0000\n" +
        "bh\n" +
        "26.0000\n" +
        "50.5500\n" +
        "bi\n" +
        "-3.5000\n" +
        "30.0000\n" +
        "bj\n" +
        "9.5000\n" +
        "2.2500\n" +
        "bm\n" +
        "32.3333\n" +
        "-64.7500\n" +
        "bn\n" +
        "4.5000\n" +
        "114.6667\n" +
        "bo\n" +
        "-17.0000\n" +
        "-65.0000\n" +
        "br\n" +
        "-10.0000\n" +
        "-55.0000\n" +
        "bs\n" +
        "24.2500\n" +
        "-76.0000\n" +
        "bt\n" +
        "27.5000\n" +
        "90.5000\n" +
        "bv\n" +
        "-54.4333\n" +
        "3.4000\n" +
        "bw\n" +
        "-22.0000\n" +
        "24.0000\n" +
        "by\n" +
        "53.0000\n" +
        "28.0000\n" +
        "bz\n" +
        "17.2500\n" +
        "-88.7500\n" +
        "ca\n" +
        "60.0000\n" +
        "-95.0000\n" +
        "cc\n" +
        "-12.5000\n" +
        "96.8333\n" +
        "cd\n" +
        "0.0000\n" +
        "25.0000\n" +
        "cf\n" +
        "7.0000\n" +
        "21.0000\n" +
        "cg\n" +
        "-1.0000\n" +
        "15.0000\n" +
        "ch\n" +
        "47.0000\n" +
        "8.0000\n" +
        "ci\n" +
        "8.0000\n" +
        "-5.0000\n" +
        "ck\n" +
        "-21.2333\n" +
        "-159.7667\n" +
        "cl\n" +
        "-30.0000\n" +
        "-71.0000\n" +
        "cm\n" +
        "6.0000\n" +
        "12.0000\n" +
        "cn\n" +
        "35.0000\n" +
        "105.0000\n" +
        "co\n" +
        "4.0000\n" +
        "-72.0000\n" +
        "cr\n" +
        "10.0000\n" +
        "-84.0000\n" +
        "cu\n" +
        "21.5000\n" +
        "-80.0000\n" +
        "cv\n" +
        "16.0000\n" +
        "-24.0000\n" +
        "cx\n" +
        "-10.5000\n" +
        "105.6667\n" +
        "cy\n" +
        "35.0000\n" +
        "33.0000\n" +
        "cz\n" +
        "49.7500\n" +
        "15.5000\n" +
        "de\n" +
        "51.0000\n" +
        "9.0000\n" +
        "dj\n" +
        "11.5000\n" +
        "43.0000\n" +
        "dk\n" +
        "56.0000\n" +
        "10.0000\n" +
        "dm\n" +
        "15.4167\n" +
        "-61.3333\n" +
        "do\n" +
        "19.0000\n" +
        "-70.6667\n" +
        "dz\n" +
        "28.0000\n" +
        "3.0000\n" +
        "ec\n" +
        "-2.0000\n" +
        "-77.5000\n" +
        "ee\n" +
        "59.0000\n" +
        "26.0000\n" +
        "eg\n" +
        "27.0000\n" +
        "30.0000\n" +
        "eh\n" +
        "24.5000\n" +
        "-13.0000\n" +
        "er\n" +
        "15.0000\n" +
        "39.0000\n" +
        "es\n" +
        "40.0000\n" +
        "-4.0000\n" +
        "et\n" +
        "8.0000\n" +
        "38.0000\n" +
        "eu\n" +
        "47.0000\n" +
        "8.0000\n" +
        "fi\n" +
        "64.0000\n" +
        "26.0000\n" +
        "fj\n" +
        "-18.0000\n" +
        "175.0000\n" +
        "fk\n" +
        "-51.7500\n" +
        "-59.0000\n" +
        "fm\n" +
        "6.9167\n" +
        "158.2500\n" +
        "fo\n" +
        "62.0000\n" +
        "-7.0000\n" +
        "fr\n" +
        "46.0000\n" +
        "2.0000\n" +
        "ga\n" +
        "-1.0000\n" +
        "11.7500\n" +
        "gb\n" +
        "54.0000\n" +
        "-2.0000\n" +
        "gd\n" +
        "12.1167\n" +
        "-61.6667\n" +
        "ge\n" +
        "42.0000\n" +
        "43.5000\n" +
        "gf\n" +
        "4.0000\n" +
        "-53.0000\n" +
        "gh\n" +
        "8.0000\n" +
        "-2.0000\n" +
        "gi\n" +
        "36.1833\n" +
        "-5.3667\n" +
        "gl\n" +
        "72.0000\n" +
        "-40.0000\n" +
        "gm\n" +
        "13.4667\n" +
        "-16.5667\n" +
        "gn\n" +
        "11.0000\n" +
        "-10.0000\n" +
        "gp\n" +
        "16.2500\n" +
        "-61.5833\n" +
        "gq\n" +
        "2.0000\n" +
        "10.0000\n" +
        "gr\n" +
        "39.0000\n" +
        "22.0000\n" +
        "gs\n" +
        "-54.5000\n" +
        "-37.0000\n" +
        "gt\n" +
        "15.5000\n" +
        "-90.2500\n" +
        "gu\n" +
        "13.4667\n" +
        "144.7833\n" +
        "gw\n" +
        "12.0000\n" +
        "-15.0000\n" +
        "gy\n" +
        "5.0000\n" +
        "-59.0000\n" +
        "hk\n" +
        "22.2500\n" +
        "114.1667\n" +
        "hm\n" +
        "-53.1000\n" +
        "72.5167\n" +
        "hn\n" +
        "15.0000\n" +
        "-86.5000\n" +
        "hr\n" +
        "45.1667\n" +
        "15.5000\n" +
        "ht\n" +
        "19.0000\n" +
        "-72.4167\n" +
        "hu\n" +
        "47.0000\n" +
        "20.0000\n" +
        "id\n" +
        "-5.0000\n" +
        "120.0000\n" +
        "ie\n" +
        "53.0000\n" +
        "-8.0000\n" +
        "il\n" +
        "31.5000\n" +
        "34.7500\n" +
        "in\n" +
        "20.0000\n" +
        "77.0000\n" +
        "io\n" +
        "-6.0000\n" +
        "71.5000\n" +
        "iq\n" +
        "33.0000\n" +
        "44.0000\n" +
        "ir\n" +
        "32.0000\n" +
        "53.0000\n" +
        "is\n" +
        "65.0000\n" +
        "-18.0000\n" +
        "it\n" +
        "42.8333\n" +
        "12.8333\n" +
        "jm\n" +
        "18.2500\n" +
        "-77.5000\n" +
        "jo\n" +
        "31.0000\n" +
        "36.0000\n" +
        "jp\n" +
        "36.0000\n" +
        "138.0000\n" +
        "ke\n" +
        "1.0000\n" +
        "38.0000\n" +
        "kg\n" +
        "41.0000\n" +
        "75.0000\n" +
        "kh\n" +
        "13.0000\n" +
        "105.0000\n" +
        "ki\n" +
        "1.4167\n" +
        "173.0000\n" +
        "km\n" +
        "-12.1667\n" +
        "44.2500\n" +
        "kn\n" +
        "17.3333\n" +
        "-62.7500\n" +
        "kp\n" +
        "40.0000\n" +
        "127.0000\n" +
        "kr\n" +
        "37.0000\n" +
        "127.5000\n" +
        "kw\n" +
        "29.3375\n" +
        "47.6581\n" +
        "ky\n" +
        "19.5000\n" +
        "-80.5000\n" +
        "kz\n" +
        "48.0000\n" +
        "68.0000\n" +
        "la\n" +
        "18.0000\n" +
        "105.0000\n" +
        "lb\n" +
        "33.8333\n" +
        "35.8333\n" +
        "lc\n" +
        "13.8833\n" +
        "-61.1333\n" +
        "li\n" +
        "47.1667\n" +
        "9.5333\n" +
        "lk\n" +
        "7.0000\n" +
        "81.0000\n" +
        "lr\n" +
        "6.5000\n" +
        "-9.5000\n" +
        "ls\n" +
        "-29.5000\n" +
        "28.5000\n" +
        "lt\n" +
        "56.0000\n" +
        "24.0000\n" +
        "lu\n" +
        "49.7500\n" +
        "6.1667\n" +
        "lv\n" +
        "57.0000\n" +
        "25.0000\n" +
        "ly\n" +
        "25.0000\n" +
        "17.0000\n" +
        "ma\n" +
        "32.0000\n" +
        "-5.0000\n" +
        "mc\n" +
        "43.7333\n" +
        "7.4000\n" +
        "md\n" +
        "47.0000\n" +
        "29.0000\n" +
        "me\n" +
        "42.0000\n" +
        "19.0000\n" +
        "mg\n" +
        "-20.0000\n" +
        "47.0000\n" +
        "mh\n" +
        "9.0000\n" +
        "168.0000\n" +
        "mk\n" +
        "41.8333\n" +
        "22.0000\n" +
        "ml\n" +
        "17.0000\n" +
        "-4.0000\n" +
        "mm\n" +
        "22.0000\n" +
        "98.0000\n" +
        "mn\n" +
        "46.0000\n" +
        "105.0000\n" +
        "mo\n" +
        "22.1667\n" +
        "113.5500\n" +
        "mp\n" +
        "15.2000\n" +
        "145.7500\n" +
        "mq\n" +
        "14.6667\n" +
        "-61.0000\n" +
        "mr\n" +
        "20.0000\n" +
        "-12.0000\n" +
        "ms\n" +
        "16.7500\n" +
        "-62.2000\n" +
        "mt\n" +
        "35.8333\n" +
        "14.5833\n" +
        "mu\n" +
        "-20.2833\n" +
        "57.5500\n" +
        "mv\n" +
        "3.2500\n" +
        "73.0000\n" +
        "mw\n" +
        "-13.5000\n" +
        "34.0000\n" +
        "mx\n" +
        "23.0000\n" +
        "-102.0000\n" +
        "my\n" +
        "2.5000\n" +
        "112.5000\n" +
        "mz\n" +
        "-18.2500\n" +
        "35.0000\n" +
        "na\n" +
        "-22.0000\n" +
        "17.0000\n" +
        "nc\n" +
        "-21.5000\n" +
        "165.5000\n" +
        "ne\n" +
        "16.0000\n" +
        "8.0000\n" +
        "nf\n" +
        "-29.0333\n" +
        "167.9500\n" +
        "ng\n" +
        "10.0000\n" +
        "8.0000\n" +
        "ni\n" +
        "13.0000\n" +
        "-85.0000\n" +
        "nl\n" +
        "52.5000\n" +
        "5.7500\n" +
        "no\n" +
        "62.0000\n" +
        "10.0000\n" +
        "np\n" +
        "28.0000\n" +
        "84.0000\n" +
        "nr\n" +
        "-0.5333\n" +
        "166.9167\n" +
        "nu\n" +
        "-19.0333\n" +
        "-169.8667\n" +
        "nz\n" +
        "-41.0000\n" +
        "174.0000\n" +
        "om\n" +
        "21.0000\n" +
        "57.0000\n" +
        "pa\n" +
        "9.0000\n" +
        "-80.0000\n" +
        "pe\n" +
        "-10.0000\n" +
        "-76.0000\n" +
        "pf\n" +
        "-15.0000\n" +
        "-140.0000\n" +
        "pg\n" +
        "-6.0000\n" +
        "147.0000\n" +
        "ph\n" +
        "13.0000\n" +
        "122.0000\n" +
        "pk\n" +
        "30.0000\n" +
        "70.0000\n" +
        "pl\n" +
        "52.0000\n" +
        "20.0000\n" +
        "pm\n" +
        "46.8333\n" +
        "-56.3333\n" +
        "pr\n" +
        "18.2500\n" +
        "-66.5000\n" +
        "ps\n" +
        "32.0000\n" +
        "35.2500\n" +
        "pt\n" +
        "39.5000\n" +
        "-8.0000\n" +
        "pw\n" +
        "7.5000\n" +
        "134.5000\n" +
        "py\n" +
        "-23.0000\n" +
        "-58.0000\n" +
        "qa\n" +
        "25.5000\n" +
        "51.2500\n" +
        "re\n" +
        "-21.1000\n" +
        "55.6000\n" +
        "ro\n" +
        "46.0000\n" +
        "25.0000\n" +
        "rs\n" +
        "44.0000\n" +
        "21.0000\n" +
        "ru\n" +
        "60.0000\n" +
        "100.0000\n" +
        "rw\n" +
        "-2.0000\n" +
        "30.0000\n" +
        "sa\n" +
        "25.0000\n" +
        "45.0000\n" +
        "sb\n" +
        "-8.0000\n" +
        "159.0000\n" +
        "sc\n" +
        "-4.5833\n" +
        "55.6667\n" +
        "sd\n" +
        "15.0000\n" +
        "30.0000\n" +
        "se\n" +
        "62.0000\n" +
        "15.0000\n" +
        "sg\n" +
        "1.3667\n" +
        "103.8000\n" +
        "sh\n" +
        "-15.9333\n" +
        "-5.7000\n" +
        "si\n" +
        "46.0000\n" +
        "15.0000\n" +
        "sj\n" +
        "78.0000\n" +
        "20.0000\n" +
        "sk\n" +
        "48.6667\n" +
        "19.5000\n" +
        "sl\n" +
        "8.5000\n" +
        "-11.5000\n" +
        "sm\n" +
        "43.7667\n" +
        "12.4167\n" +
        "sn\n" +
        "14.0000\n" +
        "-14.0000\n" +
        "so\n" +
        "10.0000\n" +
        "49.0000\n" +
        "sr\n" +
        "4.0000\n" +
        "-56.0000\n" +
        "st\n" +
        "1.0000\n" +
        "7.0000\n" +
        "sv\n" +
        "13.8333\n" +
        "-88.9167\n" +
        "sy\n" +
        "35.0000\n" +
        "38.0000\n" +
        "sz\n" +
        "-26.5000\n" +
        "31.5000\n" +
        "tc\n" +
        "21.7500\n" +
        "-71.5833\n" +
        "td\n" +
        "15.0000\n" +
        "19.0000\n" +
        "tf\n" +
        "-43.0000\n" +
        "67.0000\n" +
        "tg\n" +
        "8.0000\n" +
        "1.1667\n" +
        "th\n" +
        "15.0000\n" +
        "100.0000\n" +
        "tj\n" +
        "39.0000\n" +
        "71.0000\n" +
        "tk\n" +
        "-9.0000\n" +
        "-172.0000\n" +
        "tm\n" +
        "40.0000\n" +
        "60.0000\n" +
        "tn\n" +
        "34.0000\n" +
        "9.0000\n" +
        "to\n" +
        "-20.0000\n" +
        "-175.0000\n" +
        "tr\n" +
        "39.0000\n" +
        "35.0000\n" +
        "tt\n" +
        "11.0000\n" +
        "-61.0000\n" +
        "tv\n" +
        "-8.0000\n" +
        "178.0000\n" +
        "tw\n" +
        "23.5000\n" +
        "121.0000\n" +
        "tz\n" +
        "-6.0000\n" +
        "35.0000\n" +
        "ua\n" +
        "49.0000\n" +
        "32.0000\n" +
        "ug\n" +
        "1.0000\n" +
        "32.0000\n" +
        "um\n" +
        "19.2833\n" +
        "166.6000\n" +
        "us\n" +
        "38.0000\n" +
        "-97.0000\n" +
        "uy\n" +
        "-33.0000\n" +
        "-56.0000\n" +
        "uz\n" +
        "41.0000\n" +
        "64.0000\n" +
        "va\n" +
        "41.9000\n" +
        "12.4500\n" +
        "vc\n" +
        "13.2500\n" +
        "-61.2000\n" +
        "ve\n" +
        "8.0000\n" +
        "-66.0000\n" +
        "vg\n" +
        "18.5000\n" +
        "-64.5000\n" +
        "vi\n" +
        "18.3333\n" +
        "-64.8333\n" +
        "vn\n" +
        "16.0000\n" +
        "106.0000\n" +
        "vu\n" +
        "-16.0000\n" +
        "167.0000\n" +
        "wf\n" +
        "-13.3000\n" +
        "-176.2000\n" +
        "ws\n" +
        "-13.5833\n" +
        "-172.3333\n" +
        "ye\n" +
        "15.0000\n" +
        "48.0000\n" +
        "yt\n" +
        "-12.8333\n" +
        "45.1667\n" +
        "za\n" +
        "-29.0000\n" +
        "24.0000\n" +
        "zm\n" +
        "-15.0000\n" +
        "30.0000\n" +
        "zw\n" +
        "-20.0000\n" +
        "30.0000"


/**
 * Returns the coordinates of the triple whose code matches iso, ignoring case. A null or empty iso
 * returns (0.0, 0.0), and getOfflineLocation treats that pair as the cue to fall back to the
 * device's country. No triple in data holds (0,0), so that pair only comes from this early exit. A
 * non-empty code with no match returns the starting defaults. Examples: "FR" matches "fr" and
 * gives (46.0, 2.0), "xx" gives (54.0, -2.0) and "" gives (0.0, 0.0).
 */
fun findCountry(iso: String?): LatLng {
    // These are the values returned when no triple matches; they equal the gb triple, so an
    // unknown code lands on the same point as "gb".
    var latitude = 54.0
    var longitude = -2.0
    if (iso.isNullOrEmpty()) {
        return LatLng(0.0, 0.0)
    }

    // Indices 0, 3, 6 and so on must always be code lines, so every entry in data has to
    // contribute exactly three lines. A missing or extra line would shift every later code onto a
    // coordinate line, and a match near the end could then index past the list.
    val items = data.split("\n")
    // The loop does not stop at a match and scans to the end, so if a code were listed twice, the
    // later triple would overwrite the earlier one.
    for (i in items.indices step 3) {
        // Only code lines are compared here, and case is ignored, so "GB", "gb" and "Gb" all
        // select the same triple.
        if (iso.equals(items[i], ignoreCase = true)) {
            val lat: String = items[i + 1]
            val lon: String = items[i + 2]
            // An empty coordinate line skips the update and leaves latitude and longitude as they
            // were.
            if (lat.isNotEmpty() && lon.isNotEmpty()) {
                try {
                    // latitude is assigned before lon is parsed, so if only lon fails to parse,
                    // the result pairs the new latitude with the previous longitude.
                    latitude = lat.toDouble()
                    longitude = lon.toDouble()
                } catch (e: NumberFormatException) {
                    // A parse failure is only logged, and the function still returns whatever
                    // latitude and longitude hold at that point, usually the defaults.
                    Log.d("exceptionLong", "cannot parse values $lat$lon")
                }
            }
        }
    }
    val loc = LatLng(latitude, longitude)
    Log.d("exceptionLong", "$iso: $loc")
    return loc
}

/**
 * Accepts only strings of exactly two ASCII letters in either case, such as "GB" or "us". An empty
 * string, a three-character code such as "419", or "g1" are all rejected. It does not check that
 * the code exists in data, so a well-formed but unlisted code still reaches findCountry and gets
 * the default pair.
 */
private fun isISOValid(iso: String): Boolean {
    if (TextUtils.isEmpty(iso)) {
        return false
    }
    // not the right size
    if (iso.length != 2) {
        return false
    }
    // Matches any character outside A-Z and a-z, so any single such character makes the code
    // invalid; accented letters and letters from other scripts count as outside.
    val regex = "[^A-Za-z]".toRegex()
    return !regex.containsMatchIn(iso)
}

/**
 * Returns a device country code that always passes isISOValid and is never empty. It tries the
 * first configured resource locale, then the JVM default Locale, and finally the literal "gb". The
 * code keeps the case the Locale reports, which does not matter because findCountry compares
 * ignoring case.
 */
fun getMyLocation(ctx: Context): String {
    var iso: String
    // From API 24 the configuration holds a LocaleList whose first entry is the preferred locale;
    // older versions only have the single deprecated locale field.
    iso = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        ctx.resources.configuration.locales[0].country
    } else {
        @Suppress("DEPRECATION")
        ctx.resources.configuration.locale.country
    }
    // A locale without a region reports an empty country, which fails this check and moves the
    // lookup on to the default Locale.
    if (!isISOValid(iso)) {
        val locale = Locale.getDefault()
        iso = locale.country
    }
    // This last resort guarantees a code that passes isISOValid, so the caller's second lookup
    // never starts from an empty code.
    if (!isISOValid(iso)) {
        iso = "gb"
    }
    return iso
}

/**
 * Builds a Location for iso from the table. A null or empty iso makes findCountry return (0,0),
 * which triggers a second lookup with getMyLocation's code. A non-empty but unlisted iso gets the
 * default pair instead and does not trigger that fallback. Example: iso = null on a device whose
 * locale region is DE leads to findCountry("DE") and the result (51.0, 9.0).
 */
fun getOfflineLocation(ctx: Context, iso: String?): Location {
    // findCountry already ignores case, so lowercasing here does not change which ASCII code
    // matches.
    var loc = findCountry(iso?.lowercase(Locale.getDefault()))
    // The iso ends up being unknown, in this case use the phone location
    if (loc.latitude == 0.0 && loc.longitude == 0.0) {
        val uiso = getMyLocation(ctx)
        loc = findCountry(uiso)
    }
    // The provider string is only a label on the Location object; only latitude and longitude are
    // filled in, and every other field keeps its default.
    val result = Location("loc")
    result.latitude = loc.latitude
    result.longitude = loc.longitude
    Log.d("TreasureLogger", "getting offline location ${result.latitude},${result.longitude}")
    return result
}

/*
 * Reads the EXIF tags of one image through HttpHelpers.readExif and turns them into display
 * strings held in public fields. The constructor does all the work in a single pass. It copies
 * most tag values as they are and maps color space, flash and metering codes through fixed tables.
 * It also turns rational focal lengths into whole millimetres, with an optional 35mm equivalent,
 * and rounds exposure bias to two decimals. Any failure during that pass is logged and leaves the
 * fields not yet reached at null. The converter methods keep no state, so they can also be called
 * on raw tag strings from elsewhere.
 */
package com.bravazo.gfolio.data;

import com.bravazo.gfolio.http.HttpHelpers;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

public class SnapEXIF implements Serializable {
    private static final long serialVersionUID = 8306200050877467769L;
    /**
     * Filled from the plain DateTime tag.
     */
    public String		m_dateTimeOriginal = null;
    public String		m_fileSize = null;
    public String		m_colorSpace = null;			/* EXIF:ColorSpace */
    public String		m_copyright = null;			/* EXIF:Copyright */
    public String		m_width = null;
    public String		m_height = null;
    /**
     * Kept exactly as readExif returns it, with no numeric conversion.
     */
    public String		m_aperture = null;			/* EXIF:FNumber */
    public String		m_exposureBiasValue = null;	/* EXIF:ExposureBiasValue */
    public String		m_exposureMode = null;
    public int			m_exposureProgram = -1;
    public String		m_exposureTime = null;		/* EXIF:ExposureTime */
    public String		m_hyperfocal = null;
    public String		m_iccprofile = null;
    public String		m_flash = null;				/* EXIF:Flash */
    public String		m_focalLength = null;		/* EXIF:FocalLength */
    public String		m_ISO = null;				/* EXIF:ISOSpeedRatings */
    public String		m_make = null;				/* EXIF:Make */
    public String		m_metering = null;			/* EXIF:MeteringMode */
    public String		m_model = null;				/* EXIF:Model */
    public String		m_program = null;
    public String		m_sharpness = null;
    public String		m_saturation = null;			/* EXIF:Saturation */
    public String		m_software = null;			/* EXIF:Software */
    public String		m_whiteBalance = null;		/* EXIF:WhiteBalance */

    public SnapEXIF(String uri) {
        String[] keys = new String[] {
                "FNumber",
                "Copyright",
                "DateTime",
                "ExposureTime",
                "ExposureBiasValue",
                "Flash",
                "FocalLength",
                "FocalLengthIn35mmFilm",
                "GPSLatitude",
                "GPSLongitude",
                "ImageDescription",
                "ISOSpeedRatings",
                "Make",
                "MeteringMode",
                "Model",
                "Saturation",
                "Software",
                "ColorSpace",
                "WhiteBalance"
        };
        try {
            // If readExif returned null, the first tags.get would throw; the catch below logs that
            // and every field stays null.
            Map<String, String> tags = HttpHelpers.readExif(uri);
            m_aperture = tags.get("FNumber");
            m_copyright = tags.get("Copyright");
            m_colorSpace = convertColorSpace(tags.get("ColorSpace"));
            m_dateTimeOriginal = tags.get("DateTime");
            m_exposureTime = tags.get("ExposureTime");
            m_exposureBiasValue = tags.get("ExposureBiasValue");
            m_flash = convertFlash(tags.get("Flash"));
            m_focalLength = tags.get("FocalLength");
            m_ISO = tags.get("ISOSpeedRatings");
            m_make = tags.get("Make");
            m_model = tags.get("Model");
            m_metering = convertMetering(tags.get("MeteringMode"));
            m_saturation = tags.get("Saturation");
            m_software = tags.get("Software");
            m_whiteBalance = tags.get("WhiteBalance");
            // Focal length becomes a whole number with an "mm" suffix. For example, "50/1" gives
            // "50" and then "50mm". A zero denominator gives null, which the null check on the
            // next step lets through without a suffix.
            if (m_focalLength != null) {
                m_focalLength = convertFocalLength(m_focalLength);
            }
            if (m_focalLength != null && !m_focalLength.endsWith("mm"))
                m_focalLength += "mm";
            // The 35mm-equivalent value goes through the same normalisation, so the two strings
            // can be compared as text.
            String focalLength35 = tags.get("FocalLengthIn35mmFilm");
            if (focalLength35 != null) {
                focalLength35 = convertFocalLength(focalLength35);
            }
            if (focalLength35 != null && !focalLength35.endsWith("mm"))
                focalLength35 += "mm";
            // The 35mm figure is appended only when it differs from the real focal length. For
            // example, "50mm" and "75mm" give "50mm (75mm in 35mm)", while "50mm" and "50mm" stay
            // "50mm".
            if (m_focalLength != null && focalLength35 != null && !m_focalLength.equals(focalLength35))
                m_focalLength += " (" + focalLength35 + " in 35mm)";
            // Exposure bias is normalised last; a zero denominator turns it back into null.
            if (m_exposureBiasValue != null)
                m_exposureBiasValue = convertExposureBias(m_exposureBiasValue);
        }
        catch (Throwable e) {
            // Catching Throwable means a bad tag never stops construction. Fields assigned before
            // the failure keep their values and the rest stay null.
            Bravazo.log("", e);
        }
    }

    /**
     * Turns a tag value that is either a plain number or a "numerator/denominator" rational into a
     * whole-number string, with no unit. For example, "50" gives "50" and "105/2" gives 52.5,
     * which rounds to "52". The result is null for a null input or a zero denominator.
     */
    private String convertFocalLength(String str) {
        if (str == null)
            return null;
        // Formatting uses the default locale, so digit grouping and symbols follow the device.
        // With no fraction digits, values are rounded with DecimalFormat's default half-even mode,
        // so "35/10" (3.5) becomes "4".
        NumberFormat nf = DecimalFormat.getInstance();
        nf.setMaximumFractionDigits(0);

        int slash = str.indexOf("/");
        if (slash == -1) {
            float fnum = 0f;
            try {
                // The literal markers "inf" and "undef" format as "0".
                if ("inf".equals(str)||"undef".equals(str)) {
                    fnum = 0;
                }
                else {
                    fnum = Float.valueOf(str);
                }
            } catch (NumberFormatException e) {
                // An unparsable plain value is logged and formats as "0" rather than failing.
                Bravazo.log("", e);
            }
            return nf.format(fnum);
        }
        else {
            String part = str.substring(0, slash);
            float fnum = 0f;
            try {
                // An unparsable numerator is logged and counts as 0. For example, "x/2" gives "0".
                fnum = Float.valueOf(part);
            } catch (NumberFormatException e) {
                Bravazo.log("", e);
            }
            part = str.substring(slash + 1);
            float fdenom = 0f;
            try {
                fdenom = Float.valueOf(part);
            } catch (NumberFormatException e) {
                Bravazo.log("", e);
            }
            // An unparsable denominator is also 0 here, so a bad denominator yields null, just
            // like a real zero. This avoids formatting Infinity or NaN.
            if (fdenom == 0f)
                return null;
            return nf.format(fnum / fdenom);
        }
    }

    /**
     * Same parsing as convertFocalLength, but keeps up to two fraction digits and trims trailing
     * zeros. For example, "-2/3" gives -0.6667, shown as "-0.67"; "1/3" gives "0.33"; "2/2" gives
     * "1"; "0/1" gives "0". A zero or unparsable denominator returns null.
     */
    private String convertExposureBias(String str) {
        if (str == null)
            return null;
        NumberFormat nf = DecimalFormat.getInstance();
        nf.setMaximumFractionDigits(2);

        int slash = str.indexOf("/");
        if (slash == -1) {
            float fnum = 0f;
            try {
                if ("inf".equals(str)||"undef".equals(str)) {
                    fnum = 0;
                }
                else {
                    fnum = Float.valueOf(str);
                }
            } catch (NumberFormatException e) {
                Bravazo.log("", e);
            }
            return nf.format(fnum);
        }
        else {
            String part = str.substring(0, slash);
            float fnum = 0f;
            try {
                fnum = Float.valueOf(part);
            } catch (NumberFormatException e) {
                Bravazo.log("", e);
            }
            part = str.substring(slash + 1);
            float fdenom = 0f;
            try {
             fdenom = Float.valueOf(part);
            } catch (NumberFormatException e) {
                Bravazo.log("", e);
            }
            if (fdenom == 0f)
                return null;
            return nf.format(fnum / fdenom);
        }
    }

    /**
     * Maps the numeric ColorSpace code to a name, for example "65535" to "Uncalibrated". Null
     * stays null.
     */
    public String convertColorSpace(String colorSpace) {
        if (colorSpace == null)
            return null;
        try {
            // A non-numeric value throws here. The exception is logged and the original string is
            // returned untouched.
            int cs = new Integer(colorSpace).intValue();

            switch (cs) {
                case 1:
                    colorSpace = "sRGB";
                    break;
                case 2:
                    colorSpace = "Adobe RGB";
                    break;
                case 65533:
                    colorSpace = "Wide Gamut RGB";
                    break;
                case 65534:
                    colorSpace = "ICC Profile";
                    break;
                case 65535:
                    colorSpace = "Uncalibrated";
                    break;
                // Codes not in the table are returned as the original numeric string. For example,
                // "3" stays "3".
                default:
                    break;
            }
        }
        catch (Throwable e) {
            Bravazo.log("", e);
        }
        return colorSpace;
    }

    /**
     * Matches the MeteringMode value as exact text, so "0" and any unlisted value differ only in
     * the label. "0" gives "Unknown", while "255", " 1" or "01" give "Other". Null returns null.
     */
    public String convertMetering(String metering) {
        if (metering == null)
            return null;

        String out = "Unknown";
        if (metering.equals("0"))
            out = "Unknown";
        else if (metering.equals("1"))
            out = "Average";
        else if (metering.equals("2"))
            out = "Center-weighted average";
        else if (metering.equals("3"))
            out = "Spot";
        else if (metering.equals("4"))
            out = "Multi-spot";
        else if (metering.equals("5"))
            out = "Multi-segment";
        else if (metering.equals("6"))
            out = "Partial";
        else
            out = "Other";

        return out;
    }

    /**
     * Maps the numeric Flash code to a phrase, for example "25" to "Auto, Fired". Numbers missing
     * from the table, such as "2", are returned unchanged. A non-numeric code is logged and
     * returned unchanged, and null stays null.
     */
    public String convertFlash(String flashcode) {
        try {
            if( flashcode != null ) {
                int code = new Integer( flashcode ).intValue();
                if( code == 0 ) flashcode = "No Flash";
                else if( code == 1 ) flashcode = "Fired";
                else if( code == 5 ) flashcode = "Fired, Return not detected";
                else if( code == 7 ) flashcode = "Fired, Return detected";
                else if( code == 8 ) flashcode = "On, Did not fire";
                else if( code == 9 ) flashcode = "On, Fired";
                else if( code == 13 ) flashcode = "On, Return not detected";
                else if( code == 15 ) flashcode = "On, Return detected";
                else if( code == 16 ) flashcode = "Off, Did not fire";
                else if( code == 20 ) flashcode = "Off, Did not fire, Return not detected";
                else if( code == 24 ) flashcode = "Auto, Did not fire";
                else if( code == 25 ) flashcode = "Auto, Fired";
                else if( code == 29 ) flashcode = "Auto, Fired, Return not detected";
                else if( code == 31 ) flashcode = "Auto, Fired, Return detected";
                else if( code == 32 ) flashcode = "No flash function";
                else if( code == 48 ) flashcode = "Off, No flash function";
                else if( code == 65 ) flashcode = "Fired, Red-eye reduction";
                else if( code == 69 ) flashcode = "Fired, Red-eye reduction, Return not detected";
                else if( code == 71 ) flashcode = "Fired, Red-eye reduction, Return detected";
                else if( code == 73 ) flashcode = "On, Red-eye reduction";
                else if( code == 77 ) flashcode = "On, Red-eye reduction, Return not detected";
                else if( code == 79 ) flashcode = "On, Red-eye reduction, Return detected";
                else if( code == 80 ) flashcode = "Off, Red-eye reduction";
                else if( code == 88 ) flashcode = "Auto, Did not fire, Red-eye reduction";
                else if( code == 89 ) flashcode = "Auto, Fired, Red-eye reduction";
                else if( code == 93 ) flashcode = "Auto, Fired, Red-eye reduction, Return not detected";
                else if( code == 95 ) flashcode = "Auto, Fired, Red-eye reduction, Return detected";
            }
        }
        catch (Throwable e) {
            Bravazo.log("", e);
        }
        return flashcode;
    }

}

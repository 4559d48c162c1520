/*
 * Holds an ASN.1 time as text and picks its DER tag from the text's shape: UTCTime (23) for the
 * two-digit-year form, GeneralizedTime (24) for the four-digit one. The text is written as ASCII
 * bytes under that tag and read back from content bytes. getDateString expands it to a four-digit
 * year without the trailing Z.
 */
package ObroVia;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class Asn1Time extends BaseSettings
{

    String full; // YYMMDDhhmmssZ or YYYYMMDDhhmmssZ

    public Asn1Time()
    {
        full = "";
        tag = 23; // YYMMDDhhmmssZ
        setLazy(false);
    }

    public void refreshTime()
    {
        full = nowFull();

        // nowFull returns 13 characters only for the two-digit-year form, so the tag follows the
        // string length.
        if (full.length() == 13)
        {
            tag = 23; // YYMMDDhhmmssZ
        } else
        {
            tag = 24; // YYYYMMDDhhmmssZ
        }
    }

    public Asn1Time(String full)
    {
        tag = 23; // YYMMDDhhmmssZ

        this.full = full;
        setLazy(false);
    }

    private static String nowFull()
    {
        DateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        // YYMMDDhhmmssZ
        String short_timestamp = sdf.format(new Date());
        short_timestamp += "Z";

        sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        String long_timestamp = sdf.format(new Date());
        long_timestamp += "Z";

        // if YYYYMMddhhmmssZ >= 2050 then use full YYYYMMddhhmmssZ representation

        if (long_timestamp.substring(0, 4).compareTo("2050") < 0)
        {
            // Years before 2050 keep the 13-character short form; 2050 and later return the
            // 15-character form.
            return short_timestamp;
        }
        return long_timestamp;
    }

    public String getDateString()
    {
        String dateString;
        if (tag == 23 && full.length() == 13)
        {
            int year_short = Integer.parseInt(ArrayUtil.substring(full, 0, 2));
            // Below 50 means 20xx, otherwise 19xx: "491231235959Z" gives "20491231235959" and
            // "500101000000Z" gives "19500101000000".
            if (year_short < 50)
            {
                dateString = "20" + full;
            } else
            {
                dateString = "19" + full;
            }
        } else if (tag == 24)
        {
            dateString = full;
        } else
        {
            // Also reached for tag 23 text whose length is not 13.
            throw new KeyBoxException("Could not parse the ASN.1 Date.");
        }

        if (dateString.endsWith("Z"))
        {
            return ArrayUtil.removeChars(dateString, new char[]
            { 'Z' }); // drop the Z postfix
        } else
        {
            return dateString;
        }
    }

    @Override
    public void encodeTo(DerWriter dwriter) throws KeyBoxException
    {
        dwriter.write(ArrayUtil.toAsciiBytes(full), this.tag);
    }

    @Override
    protected void parseContent()
    {
        full = ArrayUtil.fromAsciiBytes(content);
        tag = defaultTag;
    }
}

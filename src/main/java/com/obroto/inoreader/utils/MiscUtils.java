/*
 * Stateless static helpers. They map app language codes to Locale objects, check connectivity and
 * the format of email and phone strings, and turn a Unix time into a short age label. Others
 * convert strings to hex or bytes, compute MD5 digests and read asset files as text. Several reach
 * the platform through InoReaderApp.context, so that must be set before they are called. The
 * methods share no state and can be called in any order.
 */
package com.obroto.inoreader.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.obroto.inoreader.InoReaderApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MiscUtils {

    /**
     * Matches code exactly and case-sensitively against a fixed list of language tags. A code not
     * in the list yields Locale.getDefault(), and a null code throws NullPointerException because
     * equals is called on it.
     */
    public static Locale getLocale(String code)
    {
        Locale locale;
         // Some tags collapse to a language-only locale: en-US gives Locale.ENGLISH, and fr-FR and
         // fr-CA both give Locale.FRENCH. no-NO and nn-NO both give no_NO, tr and tr-TR both give
         // tr_TR, and el-GR uses the country code EL as written.
         if (code.equals("bg-BG"))
             locale = new Locale("bg", "BG");
        else
         if (code.equals("el-GR"))
            locale = new Locale("el", "EL");
        else
            if (code.equals("de"))
                locale = Locale.GERMAN;
            else
                if (code.equals("en-US"))
                    locale = Locale.ENGLISH;
            else
                 if (code.equals("vi"))
                    locale = new Locale("vi", "VI");
                 else
                    if (code.equals("es"))
                        locale = new Locale("es", "ES");
                    else
                        if (code.equals("es-AR"))
                            locale = new Locale("es", "AR");
                        else
                            if (code.equals("fa"))
                                locale = new Locale("fa", "IR");
                            else
                                if (code.equals("fr-FR"))
                                    locale = Locale.FRENCH;
                                else
                                    if (code.equals("fr-CA"))
                                        locale = Locale.FRENCH;
                                    else
                                        if (code.equals("in"))
                                            locale = new Locale("in", "ID");
                                        else
                                            if (code.equals("it-IT"))
                                                locale = Locale.ITALIAN;
                                            else
                                                if (code.equals("lt-LT"))
                                                    locale =  new Locale("lt", "LT");
                                                else
                                                    if (code.equals("nl"))
                                                        locale = new Locale("nl", "NL");
                                                    else
                                                        if (code.equals("pt-BR"))
                                                            locale = new Locale("pt", "BR");
                                                        else
                                                            if (code.equals("pt-PT"))
                                                                locale = new Locale("pt", "PT");
                                                            else
                                                                if (code.equals("hu"))
                                                                    locale = new Locale("hu", "HU");
                                                                else
                                                                    if (code.equals("ja"))
                                                                        locale = Locale.JAPANESE;
                                                                    else
                                                                        if (code.equals("pl"))
                                                                            locale = new Locale("pl", "PL");
                                                                        else
                                                                            if (code.equals("ro"))
                                                                                locale = new Locale("ro", "RO");
                                                                            else
                                                                                if (code.equals("ru"))
                                                                                    locale = new Locale("ru", "RU");
                                                                                else
                                                                                    if (code.equals("sk"))
                                                                                        locale = new Locale("sk", "SK");
                                                                                    else
                                                                                        if (code.equals("sv"))
                                                                                            locale = new Locale("sv", "SE");
                                                                                        else
                                                                                            if (code.equals("tr"))
                                                                                                locale = new Locale("tr", "TR");
                                                                                            else
                                                                                                if (code.equals("uk"))
                                                                                                    locale = new Locale("uk", "UA");
                                                                                                else
                                                                                                    if (code.equals("zh"))
                                                                                                        locale = Locale.SIMPLIFIED_CHINESE;
                                                                                                    else
                                                                                                        if (code.equals("zh-TW"))
                                                                                                            locale = Locale.TRADITIONAL_CHINESE;
                                                                                                        else
                                                                                                            if (code.equals("ca"))
                                                                                                                locale = new Locale("ca", "ES");
                                                                                                            else
                                                                                                                if (code.equals("cs-CZ"))
                                                                                                                    locale = new Locale("cs", "CZ");
                                                                                                                else
                                                                                                                    if (code.equals("no-NO"))
                                                                                                                        locale = new Locale("no", "NO");
                                                                                                                    else
                                                                                                                        if (code.equals("nn-NO"))
                                                                                                                            locale = new Locale("no", "NO");
                                                                                                                        else
                                                                                                                            if (code.equals("tr-TR"))
                                                                                                                               locale = new Locale("tr", "TR");
                                                                                                                             else
                                                                                                                                locale =Locale.getDefault();
        // The result is never null, since the last else supplies the default locale.
        return locale;
    }

    /**
     * True only when an active network exists and reports itself connected; any other state,
     * including no network at all, gives false.
     */
    public static boolean isNetworkAvailable()  {
        ConnectivityManager cm =
                (ConnectivityManager)InoReaderApp.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    /**
     * Only null and the zero-length string count; a string of spaces gives false.
     */
    static public boolean isNullOrEmpty(String s)
    {
        return (s == null || s.isEmpty());
    }

    /**
     * Null or empty input gives false before matching. Otherwise the whole sequence must match the
     * platform email pattern, not just a part of it.
     */
    static public boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Same rule as isValidEmail, using the platform phone-number pattern.
     */
    static public boolean isValidPhoneNumber(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.PHONE.matcher(target).matches();
    }

    /**
     * Each char becomes its code as at least two uppercase hex digits followed by a space, so "Ab"
     * gives "41 62 " with a trailing space. Chars above 0xFF give three or four digits, and an
     * empty string gives an empty result.
     */
    public static String stringToHex(String string) {
        StringBuffer buf = new StringBuffer();
        char ch = ' ';
        int parity=0;
        for (int i = 0; i < string.length(); i++) {
            ch = string.charAt(i);
            String bStr = new String(Integer.toBinaryString((int)string.charAt(i)));
            int ones = 0;
            for (int j = 0; j < bStr.length(); j++)
                if (bStr.charAt(j) == '1') ones++;
            parity = ones % 2;
            String hex = String.format("%02X",(int)ch) +" " ;
            buf.append(hex);
        }
        return buf.toString();
    }

    /**
     * One list entry per char, keeping only its low 8 bits: 'A' gives 65, and a char of 0x141 also
     * gives 0x41. Chars from 0x80 to 0xFF become negative bytes.
     */
    public static ArrayList<Byte> stringToByte(String string) {
        ArrayList<Byte> buf = new ArrayList<>();
        char ch = ' ';
        int parity=0;
        for (int i = 0; i < string.length(); i++) {
            ch = string.charAt(i);
            String bStr = new String(Integer.toBinaryString((int)string.charAt(i)));
            int ones = 0;
            for (int j = 0; j < bStr.length(); j++)
                if (bStr.charAt(j) == '1') ones++;
            parity = ones % 2;

            buf.add((byte)ch);
        }
        return buf;
    }

    /**
     * unixTime is in seconds and may be fractional. Ages under 2 minutes, including times in the
     * future, give "now". Then come whole minutes up to 59 ("45m"), whole hours under a day (90
     * minutes gives "1h"), whole days under a week ("3d") and weeks under six weeks.
     */
    static public  String getTimeDistance(double unixTime)
    {

        double unixTimeMs =  Double.parseDouble(String.valueOf(1000*unixTime));
        // diff is in milliseconds; every branch below compares it as whole minutes, truncated by
        // the integer division.
        long diff = System.currentTimeMillis() - (long)unixTimeMs;
        String timeStr = "";

        if (diff/(1000 * 60) <2)
            timeStr ="now";
        else
            if ((diff/(1000 * 60))>=2 && (diff/(1000 * 60))<60 )
                timeStr = ""+(diff/(1000 * 60))+"m";
            else
                if (((diff/(1000 * 60))>=60) && ((diff/(1000 * 60))<24*60 ))
                    timeStr = ""+(diff/(1000 * 60*60))+"h";
                else
                    if (((diff/(1000 * 60))>=24*60) && ((diff/(1000 * 60))<7*24*60 ))
                        timeStr = ""+(diff/(1000 * 60*24*60))+"d";
                    else
                        if (((float)(diff/(1000 * 60))>=7*24*60) && ((float)(diff/(1000 * 60))<7*24*60*6 ))
                        {
                            // Weeks are rounded after adding 0.33. So 8 days (11520 minutes, 1.14
                            // weeks) gives "1w", while 10 days (14400 minutes, 1.43 weeks, plus
                            // 0.33 is 1.76) gives "2w".
                            timeStr = ""+(Math.round(((float)(diff/(1000 * 60))/(float)(60*24*7)) + 0.33))+"w";
                        }
                        else
                            if (((float)(diff/(1000 * 60))>=7*24*60*6))
                            {
                                // From six weeks on, the label is the month and year of the time
                                // itself, with the fraction of a second dropped and formatted in
                                // the default locale.
                                Date d = new Date(((long)unixTime)*1000);
                                SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
                                timeStr = sdf.format(d);
                            }

        return timeStr;
    }

    /**
     * ctx must be an Activity, or the cast throws ClassCastException. The result is true when the
     * window's root view is attached and it and all its ancestors are visible.
     */
    public static boolean isRunning(Context ctx) {
        return ((Activity)ctx).getWindow().getDecorView().getRootView().isShown();
    }

    /**
     * Line breaks are dropped, because readLine strips them and nothing is appended between lines,
     * so "a\nb" reads back as "ab". A missing file or a read error is swallowed, and the result is
     * whatever was read before it, or an empty string if the open failed.
     */
    public static String stringFromAssetFile(String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(InoReaderApp.context.getAssets().open(fileName)));
            String line;
            while((line = bufferedReader.readLine()) != null)
            {
                stringBuilder.append(line);
            }
        } catch (IOException ex)
        {}
        finally {
            // Close errors are ignored as well; the reader is closed on every path where it was
            // opened.
            if (bufferedReader != null)
                try
                {
                    bufferedReader.close();
                }
            catch (IOException ex)
                {}
        }
        return stringBuilder.toString();
    }

    /**
     * Lowercase hex with no separators: %2s pads a one-digit code with a leading space, which
     * replaceAll turns into 0, so "A\n" gives "410a". Chars above 0xFF give three or four digits,
     * so the output cannot always be split back into chars.
     */
    static public String convertStringToHex(String str){
        char[] chars = str.toCharArray();
        StringBuilder hex = new StringBuilder();
        for(char ch : chars){
            hex.append(String.format("%2s", Integer.toHexString( (int)ch)).replaceAll(" ","0"));
        }
        return  hex.toString();
    }

    /**
     * The 32 lowercase hex digits of the text's MD5, each byte as two digits. Bytes come from the
     * platform default charset.
     */
    static public String md5(String text)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());
            byte byteData[] = md.digest();
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < byteData.length; i++) {
                // Masking with 0xFF gives a value from 0 to 255, which %02x prints as exactly two
                // digits.
                sb.append(String.format("%02x", byteData[i] & 0xFF));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only when the MD5 algorithm is unavailable; callers get an empty string instead
        // of an exception.
        return "";
    }

    /**
     * Value of one uppercase hex digit: '0' to '9' give 0 to 9, and 'A' to 'F' give 10 to 15 ('C'
     * is 0x43 − 0x37 = 12). Lowercase letters and every other char give 0, the same as '0'.
     */
    public static byte stringToByte(char v)
    {
        byte res=0;
        if (v>=0x30 && v<=0x39)
            res = (byte)(v - 0x30);
        else
            if (v>=0x41 && v<=0x46)
                res = (byte)(v - 0x37);
            else
                res =0;

        return res;
    }
}

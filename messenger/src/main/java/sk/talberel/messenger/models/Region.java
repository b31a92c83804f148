package sk.talberel.messenger.models;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * A country that phone numbers are entered for (libphonenumber's region code, e.g. "SK"), with its
 * calling code and the number typed for it.
 */
public class Region {
    private final String regionCode;
    private int countryCode;
    private String phoneNumber = "";

    public Region(String regionCode) {
        this.regionCode = regionCode;
        this.countryCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode);
    }

    /**
     * Every region libphonenumber knows, sorted by country name.
     */
    public static ArrayList<Region> getSupportedRegions() {
        ArrayList<Region> regions = new ArrayList<>();
        for (String code : PhoneNumberUtil.getInstance().getSupportedRegions()) {
            regions.add(new Region(code));
        }
        Collections.sort(regions, new Comparator<Region>() {
            @Override
            public int compare(Region a, Region b) {
                return a.toString().compareTo(b.toString());
            }
        });
        return regions;
    }

    public static ArrayList<Region> getRegions() {
        return getSupportedRegions();
    }

    /**
     * Position of the region with the code, or 0 (the first) when the list has none.
     */
    public static int getRegionIndex(ArrayList<Region> regions, String regionCode) {
        for (int i = 0; i < regions.size(); i++) {
            if (regions.get(i).getRegionCode().equalsIgnoreCase(regionCode))
                return i;
        }
        return 0;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber == null ? "" : phoneNumber;
    }

    /**
     * The number in E.164 ("+421905123456") once it is a valid number of this region; until then
     * the text as typed.
     */
    public String getPhoneNumber() {
        if (hasValidPhoneNumber())
            return PhoneNumberUtil.getInstance().format(parse(), PhoneNumberUtil.PhoneNumberFormat.E164);
        return phoneNumber;
    }

    /**
     * The number with the country code of this region ("+421905123456"), however it was typed.
     */
    public String getFullPhoneNumber() {
        if (hasValidPhoneNumber())
            return getPhoneNumber();
        String digits = phoneNumber.replaceAll("[^0-9]", "");
        return "+" + countryCode + digits.replaceFirst("^0", "");
    }

    public boolean hasValidPhoneNumber() {
        Phonenumber.PhoneNumber number = parse();
        return number != null && PhoneNumberUtil.getInstance().isValidNumberForRegion(number, regionCode);
    }

    public String getPhoneNumberInternational() {
        Phonenumber.PhoneNumber number = parse();
        if (number == null)
            return phoneNumber;
        return PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    private Phonenumber.PhoneNumber parse() {
        try {
            return PhoneNumberUtil.getInstance().parse(phoneNumber, regionCode);
        } catch (NumberParseException e) {
            return null;
        }
    }

    /**
     * The country's name, as the spinner shows it.
     */
    @Override
    public String toString() {
        return new Locale("", regionCode).getDisplayCountry();
    }
}

package unnamed;

/**
 * The raw resources that LegalNoticesFragment names, as the generated {@code R} gives them.
 */
public final class LicenseIds {
    public static final int license_android = R.raw.license_android;
}

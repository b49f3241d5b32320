package com.fenmetra.hemmingsapp.fenmetra;

/**
 * Lookup tables and the API base URL. Each NAMES array lines up one-for-one with its CODES array.
 * Where index 0 is a prompt, its code is "".
 */
public class HMNConstants {

    public static String API_URL = System.getProperty("hmn.api.url", "http://localhost:8765/");

    public static final String[] US_STATE_NAMES = {
            "Select a state",
            "Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado", "Connecticut",
            "Delaware", "District of Columbia", "Florida", "Georgia", "Hawaii", "Idaho", "Illinois",
            "Indiana", "Iowa", "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland",
            "Massachusetts", "Michigan", "Minnesota", "Mississippi", "Missouri", "Montana",
            "Nebraska", "Nevada", "New Hampshire", "New Jersey", "New Mexico", "New York",
            "North Carolina", "North Dakota", "Ohio", "Oklahoma", "Oregon", "Pennsylvania",
            "Rhode Island", "South Carolina", "South Dakota", "Tennessee", "Texas", "Utah",
            "Vermont", "Virginia", "Washington", "West Virginia", "Wisconsin", "Wyoming"};
    public static final String[] US_STATE_CODES = {
            "",
            "AL", "AK", "AZ", "AR", "CA", "CO", "CT",
            "DE", "DC", "FL", "GA", "HI", "ID", "IL",
            "IN", "IA", "KS", "KY", "LA", "ME", "MD",
            "MA", "MI", "MN", "MS", "MO", "MT",
            "NE", "NV", "NH", "NJ", "NM", "NY",
            "NC", "ND", "OH", "OK", "OR", "PA",
            "RI", "SC", "SD", "TN", "TX", "UT",
            "VT", "VA", "WA", "WV", "WI", "WY"};

    public static final String[] CANADA_STATE_NAMES = {
            "Select a province",
            "Alberta", "British Columbia", "Manitoba", "New Brunswick", "Newfoundland and Labrador",
            "Northwest Territories", "Nova Scotia", "Nunavut", "Ontario", "Prince Edward Island",
            "Quebec", "Saskatchewan", "Yukon"};
    public static final String[] CANADA_STATE_CODES = {
            "",
            "AB", "BC", "MB", "NB", "NL",
            "NT", "NS", "NU", "ON", "PE",
            "QC", "SK", "YT"};

    public static final String[] COUNTRY_NAMES = {
            "United States", "Canada", "Australia", "Austria", "Belgium", "Denmark", "France",
            "Germany", "Ireland", "Italy", "Japan", "Mexico", "Netherlands", "New Zealand",
            "Norway", "Puerto Rico", "South Africa", "Spain", "Sweden", "Switzerland",
            "United Kingdom"};
    public static final String[] COUNTRY_CODES = {
            "US", "CAN", "AU", "AT", "BE", "DK", "FR",
            "DE", "IE", "IT", "JP", "MX", "NL", "NZ",
            "NO", "PR", "ZA", "ES", "SE", "CH",
            "GB"};

    /** The last entry stands for an empty distance, so its code is "". */
    public static final String[] DISTANCE_NAMES = {
            "Select a distance", "25 Miles", "50 Miles", "100 Miles", "250 Miles", "500 Miles",
            "Any Distance"};
    public static final String[] DISTANCE_CODES = {
            "", "25", "50", "100", "250", "500",
            ""};

    public static final String[] CONDITION_NAMES = {
            "Select a condition", "Excellent", "Very Good", "Good", "Fair", "Project Car"};
    public static final String[] CONDITION_SHORT_NAMES = {
            "", "Excellent", "Very Good", "Good", "Fair", "Project"};
    public static final String[] CONDITION_CODES = {
            "", "excellent", "very_good", "good", "fair", "project"};

    /** Read with category - 1: category 1 is CATEGORY_CODES[0]. */
    public static final String[] CATEGORY_CODES = {
            "Antique", "Classic", "Muscle", "Sports", "Hot Rod", "Truck", "Exotic", "Other"};

    public static final String[] PART_CONDITION_NAMES = {
            "Select a condition", "New", "Used", "New Old Stock", "Rebuilt", "Reproduction"};
    public static final String[] PART_CONDITION_CODES = {
            "", "new", "used", "nos", "rebuilt", "reproduction"};

    public static final String[] SHIPPING_COUNTRY_NAMES = {
            "United States", "Canada", "Mexico", "Worldwide"};
    public static final String[] SHIPPING_COUNTRY_CODES = {
            "US", "CAN", "MX", "WW"};
    public static final String[] SHIPPING_COUNTRY_ZONE = {
            "Domestic", "to Canada", "to Mexico", "International"};

    public static final String[] SHIPPING_SERVICE_NAMES = {
            "Select a service", "USPS Priority Mail", "USPS First Class", "UPS Ground",
            "FedEx Ground", "Freight", "Other"};
    public static final String[] SHIPPING_SERVICE_CODES = {
            "", "usps_priority", "usps_first_class", "ups_ground",
            "fedex_ground", "freight", "other"};
}

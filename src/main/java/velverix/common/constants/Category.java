package velverix.common.constants;

/**
 * The kinds of context change that make the rule engine run. CampaignRunner compares the trigger
 * it is handed with toString() by identity, so the name string is passed along unchanged.
 */
public enum Category {
    LOCATION, TIME, INTEREST, EVENTS, VARIABLES
}

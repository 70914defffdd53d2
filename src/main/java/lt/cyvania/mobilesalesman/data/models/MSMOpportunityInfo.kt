package lt.cyvania.mobilesalesman.data.models

/**
 * Sales opportunity data handed to DocumentStrings.setOpportunityInfo. The documents only check
 * whether it was set, so it holds no fields yet.
 */
class MSMOpportunityInfo

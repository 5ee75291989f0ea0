package eu.talvazo.blelibrary.bms

/**
 * resourceId is a desc_* integer of the library; a non-empty stringResource is shown instead.
 */
class BmsElement(var resourceId: Int, var value: String, var stringResource: String = "")

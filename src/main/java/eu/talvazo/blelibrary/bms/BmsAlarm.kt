package eu.talvazo.blelibrary.bms

/**
 * value: 0 none, 1 alarm, 2 warning only.
 */
class BmsAlarm(var resourceId: Int, var value: Int)

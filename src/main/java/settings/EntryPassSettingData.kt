/*
 * Mutable data holder with two Int and two Boolean fields, defaulting to zero and false.
 */
package settings

data class EntryPassSettingData(
    var passedUserTimeout: Int = 0,
    var verifyPassedUserIp: Boolean = false,
    var verifyPassedUserData: Boolean = false,
    var passedUserCnt: Int = 0
)

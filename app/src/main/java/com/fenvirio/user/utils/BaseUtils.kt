/*
 * Holds process-wide mutable values in a companion object: the user's coordinates, location text
 * and area, a service phone number, a page-pay flag and many text strings. All are empty or zero
 * at start except areas and isPagePay.
 */
package com.fenvirio.user.utils

class BaseUtils {


    companion object {

        var latitude = 0.0
        var longitude = 0.0
        var userLocation = ""
        var areas = "南山区"


        var servePhone = ""

        var isPagePay = 1

        var loginPassword = ""

        var changePhone = ""

        var afterCancel = ""

        var addAdress = ""

        var serviceIntroduction = ""

        var returnRefund = ""

        var couponUse = ""

        var reservationSuccess = ""

        var cancelOrder = ""

        var userProtocol = ""

        var aboutUs = ""

        var couponIntroduction = ""

        var rewardrules = ""

        var latestEvents = ""


    }

}

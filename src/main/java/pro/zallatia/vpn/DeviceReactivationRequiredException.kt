/*
 * An ApiException that also carries the DeviceReactivationRequirement. status and code pass
 * straight to the superclass along with a fixed message.
 */
package pro.zallatia.vpn

class DeviceReactivationRequiredException(
    val requirement: DeviceReactivationRequirement,
    status: Int,
    code: String
) : ApiException(
    status,
    "\u0414\u043b\u044f \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e\u0439 \u043f\u0440\u0438\u0432\u044f\u0437\u043a\u0438 " +
        "\u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u0442\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f " +
        "\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u043f\u043e " +
        "\u044d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u043e\u0439 \u043f\u043e\u0447\u0442\u0435",
    code
)

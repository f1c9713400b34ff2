/*
 * Maps the four request methods to and from their integer wire codes 0 to 3. fromInteger undoes
 * getValue and returns GET for any code outside that range, so an unknown code reads as GET.
 */
package team.uplink.app.mqtt.objects.enums;

/**
 * Integer wire code, read by RequestMethodDeserializer.
 */
public enum RequestMethod {

    GET(0),
    POST(1),
    PUT(2),
    DELETE(3);

    private int mValue;

    RequestMethod(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static RequestMethod fromInteger(int value) {
        switch (value) {
            case 0:
                return GET;
            case 1:
                return POST;
            case 2:
                return PUT;
            case 3:
                return DELETE;
        }
        return GET;
    }
}

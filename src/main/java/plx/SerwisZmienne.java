/*
 * Message kinds sent as Message.what by ordinal, so their order matters.
 */
package plx;

public enum SerwisZmienne {
    MSG_REGISTER_CLIENT,
    MSG_UNREGISTER_CLIENT,
    ZMIEN_SWIATELKO,
    MSG_POWER
}

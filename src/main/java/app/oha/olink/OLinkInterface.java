/*
 * Callbacks OLinkCtrl uses to send bytes, encode commands and report sub-device plug-in and
 * plug-out.
 */
package app.oha.olink;

public interface OLinkInterface {
    void sendPacket(int deviceId, byte[] payload) throws Exception;
    byte[] encodeCmd(byte cmdId, byte[] payload);
    void subDevPlugIn(int devId, String model, String url) throws Exception;
    void subDevPlugOut(int devId) throws Exception;
}

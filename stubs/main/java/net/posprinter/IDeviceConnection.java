/*
 * Stand-in for the net.posprinter printer SDK, which no registry serves: only the members this
 * project calls or overrides, written from those calls.
 */
package net.posprinter;

import java.util.List;
import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;

/** A link to a printer; the printers below write their commands through sendData. */
public interface IDeviceConnection {
    void sendData(byte[] data);
    void sendData(List<byte[]> datas);
    int sendSync(byte[] data);
    void close();
    void closeSync();
    boolean isConnect();
    void isConnect(byte[] command, IStatusCallback callback);
    String getConnectInfo();
    void setConnectInfo(String info);
    int getConnectType();
    void connect(String address, IConnectListener listener);
    void connect(String address, IPOSListener listener);
    boolean connectSync(String address, IConnectListener listener);
    boolean connectSync(String address, IPOSListener listener);
    void readData(int size, IDataCallback callback);
    void readData(IDataCallback callback);
    byte[] readSync(int size);
    void startReadLoop(IDataCallback callback);
    void setSendCallback(IStatusCallback callback);
}

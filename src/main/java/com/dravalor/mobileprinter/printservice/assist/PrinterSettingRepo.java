package com.dravalor.mobileprinter.printservice.assist;

import com.dravalor.port.android.BluetoothPort;

import java.util.Iterator;
import java.util.Vector;

/**
 * The Class PrinterSettingRepo.<br>
 * <br>
 * 프린터 설정 정보를 담기 위한 클래스.
 * 블루투스, 와이파이 주소, DPI, 용지 너비 등을 포함한다.
 */
public class PrinterSettingRepo {
    /**
     * The single instance.
     */
    private static PrinterSettingRepo addressRepo = null;

    /**
     * The bluetooth address.
     */
    private String bluetoothAddress;

    /**
     * The ip address vector.
     */
    private Vector<String> ipAddressVector;

    /**
     * The DPI.
     */
    private int DPI = 203;

    /**
     * The paper width.
     */
    private int paperWidth = 72;

    /**
     * Gets the single instance of PrinterSettingRepo.
     *
     * @return single instance of PrinterSettingRepo
     */
    public static PrinterSettingRepo getInstance() {
        if (addressRepo == null)
            addressRepo = new PrinterSettingRepo();

        return addressRepo;
    }

    /**
     * Instantiates a new printer setting repo.
     */
    private PrinterSettingRepo() {
        ipAddressVector = new Vector<String>();
    }

    /**
     * Gets the bluetooth address.
     *
     * @return the bluetooth address
     */
    public String getBluetoothAddress() {
        return this.bluetoothAddress;
    }

    /**
     * Sets the bluetooth address.
     *
     * @param bluetoothAddress the new bluetooth address
     */
    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    /**
     * getIterator() 메서드는 Vector 오브젝트의 iterator를 반환
     *
     * @return The vector iterator
     */
    public Iterator<String> getIterator() {
        return ipAddressVector.iterator();
    }

    /**
     * addIP() 메서드는 Vector 오브젝트에 IP 주소를 저장
     *
     * @param ip The IP address
     */
    public void addIP(String ip) {
        ipAddressVector.addElement(ip);
    }

    /**
     * removeIP() 메서드는 Vector 오브젝트에 저장되어 있는 IP 주소를 삭제
     *
     * @param ip The IP address
     */
    public void removeIP(String ip) {
        ipAddressVector.remove(ip);
    }

    /**
     * removeAllIP() 메서드는 Vector 오브젝트에 저장되어 있는 IP 주소를 전부 삭제
     */
    public void removeAllIP() {
        ipAddressVector.removeAllElements();
    }


    /**
     * getIPCount() 메서드는 Vector 오브젝트에 저장되어 있는 IP 주소 개수를 반환
     *
     * @return The IP count
     */
    public int getIPCount() {
        return this.ipAddressVector.size();
    }

    /**
     * isAvailableBT() 메서드는 사용이 가능한 블루투스 인지 여부를 반환
     *
     * @return true, if successful
     */
    public boolean isAvailableBT() {
        if (bluetoothAddress == null)
            return false;
        else
            return BluetoothPort.getInstance().isValidAddress(bluetoothAddress);
    }

    /**
     * getDPI() 메서드는 프린터 설정값(DPI)를 반환
     *
     * @return The DPI
     */
    public int getDPI() {
        return DPI;
    }

    /**
     * setDPI() 메서드는 프린터 설정값(DPI)를 재지정
     *
     * @param dPI the new DPI
     */
    public void setDPI(int dPI) {
        DPI = dPI;
    }

    /**
     * getPaperWidth() 메서드는 프린터 설정값(paperWidth)를 반환
     *
     * @return The paper width
     */
    public int getPaperWidth() {
        return paperWidth;
    }

    /**
     * setPaperWidth() 메서드는 프린터 설정값(paperWidth)을 재지정
     *
     * @param paperWidth the new paper width
     */
    public void setPaperWidth(int paperWidth) {
        this.paperWidth = paperWidth;
    }

    /**
     * getPrintingWidth() 메서드는 프린터 설정 값들의 출력 폭을 판단하여 그 길이를 반환
     *
     * @return The printing width
     */
    public int getPrintingWidth() {
        int dotsPerMm = 0;
        if (DPI == 203) {
            dotsPerMm = 8;
        } else {
            dotsPerMm = 7;
        }
        return paperWidth * dotsPerMm;
    }
}

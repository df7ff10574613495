package com.dravalor.mobileprinter.printservice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravalor.mobileprinter.printservice2.R;

import java.util.ArrayList;

/**
 * The Class ConnectWifiAdapter.<br>
 * <br>
 * Wifi 기기검색 결과 테이블 설정에 사용되는 Adapter 클래스
 */
public class ConnectWifiAdapter extends BaseAdapter {
    /**
     * The device list.
     */
    private ArrayList<String> deviceList = new ArrayList<>();

    /**
     * Clear.
     */
    public void clear() {
        deviceList.clear();
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public String getItem(int position) {
        return deviceList.get(position);
    }

    /**
     * 기기검색 결과 테이블에서 해당 Item의 위치를 반환하는 메서드
     *
     * @param item The item
     * @return 마지막으로 일치하는 Item의 위치, 없으면 -1
     */
    public int getPosition(String item) {
        int position = -1;
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).equals(item)) {
                position = i;
            }
        }
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();

        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_adapter_connect_wifi_item, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.text_connect_wifi_device_addr);

        textView.setText(deviceList.get(position));

        return convertView;
    }

    /**
     * 기기검색 결과 테이블에 해당 Item 추가하는 메서드
     *
     * @param item The item
     */
    public void add(String item) {
        deviceList.add(0, item);
    }

    /**
     * 기기검색 결과 테이블에 해당 Item 제거하는 메서드
     *
     * @param position The position
     */
    public void remove(int position) {
        deviceList.remove(position);
    }

    /**
     * 기기검색 결과 테이블에 해당 Item 카운트 하는 메서드
     *
     * @param item The item
     * @return 항상 0을 반환
     */
    public int count(String item) {
        if (deviceList.size() > 0) {
            if (deviceList.get(0).equals(item)) {
            }
        }

        return 0;
    }
}

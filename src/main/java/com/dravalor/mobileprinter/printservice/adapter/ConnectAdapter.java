/*
 * Backs a list view whose rows each show two strings: an upper text in the address field and a
 * lower text in the interface field. The two lists are parallel. add appends to both, and remove
 * drops the same index from both, so index i of one always pairs with index i of the other.
 */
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
 * The Class ConnectAdapter.<br>
 * <br>
 * 연결상태 테이블 설정에 사용되는 Adapter 클래스
 */
public class ConnectAdapter extends BaseAdapter {
    private ArrayList<String> deviceListUpper = new ArrayList<>();
    private ArrayList<String> deviceListLower = new ArrayList<>();

    public void clear() {
        deviceListUpper.clear();
        deviceListLower.clear();
    }

    @Override
    public int getCount() {
        // Only the upper list is counted, which relies on both lists always having the same
        // length.
        return deviceListUpper.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceListUpper.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();

        // A recycled row is reused and only its two texts are replaced; a new row is inflated
        // without attaching it to the parent.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_adapter_connect_item, parent, false);
        }

        TextView textview = convertView.findViewById(R.id.text_connect_device_addr);
        TextView textview2 = convertView.findViewById(R.id.text_connect_device_interface);

        // After add("A", "B") then add("C", "D"), position 1 shows C in the address field and D in
        // the interface field.
        textview2.setText(deviceListLower.get(position));
        textview.setText(deviceListUpper.get(position));

        return convertView;
    }

    /**
     * 연결상태 테이블에 해당 Item 추가하는 메서드
     *
     * @param item1 The upper text
     * @param item2 The lower text
     */
    public void add(String item1, String item2) {
        deviceListUpper.add(item1);
        deviceListLower.add(item2);
    }

    public void remove(int position) {
        deviceListUpper.remove(position);
        // An index outside 0 to size minus one throws on the first list, before either list has
        // changed.
        deviceListLower.remove(position);
    }

    public int count(String item) {
        if (deviceListUpper.size() > 0) {
            if (deviceListUpper.get(0).equals(item)) {
            }
        }

        return 0;
    }
}

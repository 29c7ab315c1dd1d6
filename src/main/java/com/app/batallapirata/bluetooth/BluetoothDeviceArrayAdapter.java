package com.app.batallapirata.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.app.batallapirata.R;
import com.app.batallapirata.provider.ApplicationContextProvider;
import com.app.batallapirata.utils.Fonts;

import java.util.List;

/**
 * Clase para construir los array a mostrar en pantalla con los distintos dispositivos Bluetooth encontrados
 */
public class BluetoothDeviceArrayAdapter extends ArrayAdapter {
    private List<BluetoothDevice> deviceList;

    private Context context;
    private static final String TAG = BluetoothDeviceArrayAdapter.class.getName();

    /**
     * @param context          Contexto de la Actividad
     * @param textViewResourceId  ID de recurso del objeto TextView a gestionar por el objeto.
     * @param objects          Lista de dispositivos Bluetooth a mostrar
     */
    public BluetoothDeviceArrayAdapter(Context context, int textViewResourceId, List<BluetoothDevice> objects) {
        super(context, textViewResourceId, objects);
        // Keeps the caller's list, so devices the caller adds later are visible through getCount
        // and getItem.
        this.deviceList = objects;
        this.context = context;
    }
    
    @Override
    public int getCount() {
        return (this.deviceList != null ? this.deviceList.size() : -1);
    }
    
    @Override
    public Object getItem(int position) {
        return (this.deviceList == null? null : this.deviceList.get(position));
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;

        if ( (this.deviceList != null) && (this.context != null) ) {
            // Establecemos el objeto TextView como recurso del objeto
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);

            // Obtenemos las referencias a los controles visuales
            TextView txtNombre = v.findViewById(android.R.id.text1);

            // The text appearance goes first: it resets the typeface, so the font is set after it.
            txtNombre.setTextAppearance(ApplicationContextProvider.getContext(), android.R.style.TextAppearance_DeviceDefault_Small);
            txtNombre.setTypeface(Fonts.getPirateBoldItalic());
            txtNombre.setTextColor(ApplicationContextProvider.getContext().getResources().getColor(R.color.marron));

            BluetoothDevice dispositivo = (BluetoothDevice) this.getItem(position);
            // A null entry in the list is shown as "ERROR" instead of a device name.
            if (dispositivo != null) {
                txtNombre.setText(dispositivo.getName());
            } else {
                txtNombre.setText("ERROR");
            }
        }
        
        return v;
    }    
}

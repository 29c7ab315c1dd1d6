package com.app.batallapirata.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.batallapirata.R;
import com.app.batallapirata.puntuaciones.PuntuacionItem;

import java.util.Vector;

/**
 * Clase que se usa como adaptador del control RecyclerView de las puntuaciones
 *
 */
public class PuntuacionesAdapter extends RecyclerView.Adapter<PuntuacionesAdapter.ViewHolder>{

    /* Variables para almacenar todas las puntuaciones a mostrar */
    protected Vector<PuntuacionItem> vectorPuntuaciones;

    /* Variables para acceso a las celdas de los controles */
    private Context context;
    private LayoutInflater inflador;

    /**
     * Constructor principal de la clase.
     *
     * @param contexto     Contexto de la aplicación actual.
     * @param puntuaciones Vector con todas las puntuaciones a mostrar en el control.
     */
    public PuntuacionesAdapter(Context contexto, Vector<PuntuacionItem> puntuaciones) {
        super();
        // Stores the caller's vector itself, so rows reflect whatever that vector holds when the
        // list is next bound.
        vectorPuntuaciones = puntuaciones;
        context = contexto;
        inflador = (LayoutInflater) contexto
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    // Crea nuevas vistas (invocado por el layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = inflador.inflate(R.layout.puntuacion_item, null);

        return new ViewHolder(v);
    }

    // Reemplaza el contenido de una vista (invocado por el layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int posicion) {

        // posicion is always below getItemCount(); shrinking the vector without notifying the
        // adapter makes elementAt throw here.
        PuntuacionItem puntuacionItem = vectorPuntuaciones.elementAt(posicion);

        holder.puntuacion.setText(puntuacionItem.getPuntos());
        holder.nombre.setText(puntuacionItem.getName());

    }

    // Devuelve el tamaño del conjunto de datos (invocado por el layout manager)
    @Override
    public int getItemCount() {
        // An empty vector shows no rows.
        return vectorPuntuaciones.size();
    }

    // Clase que se encarga de mantener las vistas usadas por las celdas
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView puntuacion;
        public TextView nombre;

        public ViewHolder(View itemView) {
            super(itemView);
            // Both ids must exist in puntuacion_item, otherwise these fields are null and binding
            // fails.
            puntuacion = itemView.findViewById(R.id.puntuacion);
            nombre = itemView.findViewById(R.id.nombre);

        }
    }
}

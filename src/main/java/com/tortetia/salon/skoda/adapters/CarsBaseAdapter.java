/*
 * Backs a list of the user's cars in which each row shows the car name, a delete button and a
 * button that makes the car the default. The adapter holds the car list and the default car's id,
 * both set through updateCars, and getView compares each row's id with that id to draw the default
 * button on or off. The buttons do not change the data themselves. Delete asks for confirmation
 * and then posts a DeleteCarProgressEvent and a DeleteCarEvent on the BusProvider bus, and
 * choosing a default posts a DefaultCarEvent, so the bus listener must do the work and call
 * updateCars. The context must be a BaseAppCompatActivity, because offline presses cast it to call
 * showNetworkMessage.
 */
package com.tortetia.salon.skoda.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.tortetia.salon.skoda.BaseAppCompatActivity;
import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.api.model.Car;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.DefaultCarEvent;
import com.tortetia.salon.skoda.eventBus.event.DeleteCarEvent;
import com.tortetia.salon.skoda.eventBus.event.DeleteCarProgressEvent;
import com.tortetia.salon.skoda.patterns.ViewHolder;
import com.tortetia.salon.skoda.utils.TortetiaUtils;

import java.util.Collections;
import java.util.List;

public class CarsBaseAdapter extends BaseAdapter {
    private static final String TAG = "CarBaseAdapter";

    /**
     * Starts as an empty immutable list, so getCount returns 0 before the first updateCars.
     */
    private List<Car> cars = Collections.emptyList();

    /**
     * Id of the default car. When it is null, no row is drawn as the default.
     */
    private Long defaultCarId;

    private final Context context;

    public CarsBaseAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list by reference, so later changes to that list appear on the next
     * redraw.
     */
    public void updateCars(final List<Car> cars, final Long defaultCarId) {
        this.cars = cars;
        this.defaultCarId = defaultCarId;
        notifyDataSetChanged();
    }

    /**
     * Changes only which car is the default, keeps the current list, and redraws so the "on" look
     * moves to that row.
     */
    public void updateCars(final Long defaultCarId) {
        this.defaultCarId = defaultCarId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cars.size();
    }

    @Override
    public Car getItem(int position) {
        return cars.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the user-car ids, not positions.
        return cars.get(position).getIdUserCar();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_row_cars, parent, false);
        }

        final Car car = getItem(position);
        TextView tvCarName = ViewHolder.get(convertView, R.id.tv_car_name);

        Button btnCarDelete = ViewHolder.get(convertView, R.id.btn_car_delete);
        // Listeners are set again on every call because a recycled row must act on the car now at
        // its position, which the final car variable captures.
        btnCarDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked here and again when deletion is confirmed, because the
                // connection can drop while the dialog is open.
                if (TortetiaUtils.isNetworkConnection(context)) {
                    doDeleteCar(car);
                } else {
                    ((BaseAppCompatActivity) context).showNetworkMessage(context);
                }
            }
        });

        Button btnCarDefault = ViewHolder.get(convertView, R.id.btn_car_default);
        btnCarDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TortetiaUtils.isNetworkConnection(context)) {
                    // The position travels with the id, so the event's receiver can tell which row
                    // was chosen.
                    doDefaultCar(car.getIdUserCar(), position);
                    Log.v(TAG, "CARID: " + car.getIdUserCar());
                } else {
                    ((BaseAppCompatActivity) context).showNetworkMessage(context);
                }
            }
        });

        //SWITCH
        if (defaultCarId != null && defaultCarId.equals(car.getIdUserCar())) {
            //ON
            btnCarDefault.setTextColor(context.getResources().getColor(R.color.black));
            btnCarDefault.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_default_car_on, 0, 0);
            btnCarDefault.setEnabled(false);
        } else {
            //OFF
            btnCarDefault.setTextColor(context.getResources().getColor(R.color.button_gray_text_color));
            btnCarDefault.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_default_car_off, 0, 0);
            // Both branches set colour, icon and enabled state, because a recycled row may still
            // carry another car's look. Disabling the current default keeps it from being chosen
            // again.
            btnCarDefault.setEnabled(true);
        }

        tvCarName.setText(car.getName());

        return convertView;
    }

    /**
     * Deletion happens only from the positive button. The negative button has no listener, so
     * Cancel just closes the dialog.
     */
    private void doDeleteCar(final Car car) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Uwaga!");
        builder.setMessage("Proszę potwierdzić usunięcie: " + car.getName());
        builder.setPositiveButton("Usuń", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (TortetiaUtils.isNetworkConnection(context)) {
                    // The progress event is posted before the delete event, so its subscriber
                    // hears of it before the delete request.
                    BusProvider.getInstance().post(new DeleteCarProgressEvent());
                    BusProvider.getInstance().post(new DeleteCarEvent(car));
                } else {
                    ((BaseAppCompatActivity) context).showNetworkMessage(context);
                }
            }
        });
        builder.setNegativeButton("Anuluj", null);
        builder.show();
    }

    private void doDefaultCar(final Long idCar, final int position) {
        // Only the event is posted. The row keeps its look until the receiver calls updateCars
        // with the new default id.
        BusProvider.getInstance().post(new DefaultCarEvent(idCar, position));
    }
}

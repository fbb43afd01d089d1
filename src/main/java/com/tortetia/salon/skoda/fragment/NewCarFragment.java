/*
 * A form for entering or editing a car's name, year, engine, VIN, insurance date and inspection
 * date. One of two factory methods packs the starting values into the arguments, onCreate copies
 * them into fields, and onCreateView fills each matching input whose value is not null. Both date
 * inputs open a date picker, and one shared listener writes the picked date into whichever input
 * opened it. The save button checks the network, validates all six inputs and passes the values to
 * the host activity, which must implement OnNewCarFragmentListener; update or create is chosen
 * from the car id.
 */
package com.tortetia.salon.skoda.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.tortetia.salon.skoda.BaseAppCompatActivity;
import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.api.model.Car;
import com.tortetia.salon.skoda.fragment.listener.OnNewCarFragmentListener;
import com.tortetia.salon.skoda.utils.TortetiaUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NewCarFragment extends Fragment {

    /**
     * Argument keys shared by the factories and onCreate; a key written under one name and read
     * under another comes back null (or 0 for the id).
     */
    private static final String ARG_ID_CAR = "id_car";
    private static final String ARG_VIN = "car_vin";
    private static final String ARG_NAME = "name";
    private static final String ARG_ENGINE = "engine";
    private static final String ARG_YEAR = "year";
    private static final String ARG_INSURANCE_DATE = "insurance_date";
    private static final String ARG_INSPECTION_DATE = "inspection_date";

    /**
     * Car id from the arguments; attemptUpdateCar treats a value above zero as an existing car to
     * update, and anything else as a new car to create.
     */
    private Long idCar;
    private String mVin;
    private String mName;
    private String mEngine;
    private String mYear;
    private String mInsuranceDate;
    private String mInspectionDate;

    private OnNewCarFragmentListener newCarActivityCallback;

    private EditText etNameView;
    private EditText etYearView;
    private EditText etEngineView;
    private EditText etVINView;
    private EditText etInsuranceDateView;
    private EditText etInspectionDateView;

    /**
     * Shared by both date inputs. It starts at the current time and keeps each picked date, so the
     * next picker opens on the last chosen date, whichever input opens it.
     */
    private Calendar myCalendar = Calendar.getInstance();

    private Button btnSaveCar;
    /**
     * The date input that opened the latest picker; the date listener writes its result into this
     * view.
     */
    private View focusedView;

    /**
     * Only id and VIN are set, so name, engine, year and both dates stay null and their inputs
     * start empty. putLong takes a primitive, so a null id throws on unboxing.
     */
    public static NewCarFragment newInstance(Long idCar, String vin) {
        NewCarFragment fragment = new NewCarFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIN, vin);
        args.putLong(ARG_ID_CAR, idCar);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Prefills every input from an existing car; the insurance date is taken from getOcDate.
     */
    public static NewCarFragment newInstance(Car car) {
        NewCarFragment fragment = new NewCarFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ID_CAR, car.getIdUserCar());
        args.putString(ARG_VIN, car.getVIN());
        args.putString(ARG_NAME, car.getName());
        args.putString(ARG_ENGINE, car.getEngine());
        args.putString(ARG_YEAR, car.getYear());
        args.putString(ARG_INSURANCE_DATE, car.getOcDate());
        args.putString(ARG_INSPECTION_DATE, car.getInspectionDate());
        fragment.setArguments(args);
        return fragment;
    }

    public NewCarFragment() {
        // Required empty public constructor
    }

    /**
     * Binds the host activity as the save callback; a host that does not implement
     * OnNewCarFragmentListener fails here with a ClassCastException naming the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = null;
        }

        try {
            newCarActivityCallback = (OnNewCarFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " wymagana implementacja OnNewCarFragmentListener");
        }
    }

    /**
     * Keys absent from the arguments give null strings, which onCreateView reads as leave the
     * input blank.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            idCar = getArguments().getLong(ARG_ID_CAR);
            mVin = getArguments().getString(ARG_VIN);
            mName = getArguments().getString(ARG_NAME);
            mEngine = getArguments().getString(ARG_ENGINE);
            mYear = getArguments().getString(ARG_YEAR);
            mInsuranceDate = getArguments().getString(ARG_INSURANCE_DATE);
            mInspectionDate = getArguments().getString(ARG_INSPECTION_DATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_car, container, false);

        etNameView = (EditText) rootView.findViewById(R.id.et_name);
        if(mName != null) {
            etNameView.setText(mName);
        }

        etYearView = (EditText) rootView.findViewById(R.id.et_year);
        if(mYear != null) {
            etYearView.setText(mYear);
        }

        etEngineView = (EditText) rootView.findViewById(R.id.et_engine);
        if(mEngine != null) {
            etEngineView.setText(mEngine);
        }

        etVINView = (EditText) rootView.findViewById(R.id.et_vin);
        if(mVin != null) {
            etVINView.setText(mVin);
        }

        etInsuranceDateView = (EditText) rootView.findViewById(R.id.et_insurance_date);
        if(mInsuranceDate != null) {
            etInsuranceDateView.setText(mInsuranceDate);
        }

        etInspectionDateView = (EditText) rootView.findViewById(R.id.et_inspection_date);
        if(mInspectionDate != null) {
            etInspectionDateView.setText(mInspectionDate);
        }

        // Opening on focus also shows the picker when focus moves in from another input; the click
        // listener below covers taps on an input that already has focus, since those raise no
        // focus change.
        etInsuranceDateView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    focusedView = v;
                    new DatePickerDialog(getActivity(), date, myCalendar
                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });

        etInsuranceDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusedView = v;
                new DatePickerDialog(getActivity(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        etInspectionDateView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    focusedView = v;
                    new DatePickerDialog(getActivity(), date, myCalendar
                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });

        etInspectionDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusedView = v;
                new DatePickerDialog(getActivity(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        btnSaveCar = (Button) rootView.findViewById(R.id.btn_save_car);
        // With no connection the host shows its network message and nothing is validated; this
        // cast requires the host to be a BaseAppCompatActivity.
        btnSaveCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TortetiaUtils.isNetworkConnection(getActivity())) {
                    attemptUpdateCar();
                } else {
                    ((BaseAppCompatActivity) getActivity()).showNetworkMessage(getActivity());
                }
            }
        });

        return rootView;
    }

    /**
     * monthOfYear is zero-based, the same as Calendar.MONTH, so it is stored unchanged; the
     * calendar is updated before formatting because updateLabel reads it.
     */
    private DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            if(focusedView != null){
                updateLabel(focusedView);
            }
        }

    };

    /**
     * Writes the shared calendar as yyyy-MM-dd into the given input; for example month index 2 and
     * day 7 become "03" and "07".
     */
    private void updateLabel(View v) {
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
        ((EditText)v).setText(sdf.format(myCalendar.getTime()));

    }

    /**
     * Every empty input gets its error, but focus goes only to the first empty one in form order,
     * because each later check requests focus only while cancel is still false. For example, with
     * year and VIN empty both are marked, focus lands on year, and no callback runs.
     */
    private void attemptUpdateCar() {
        boolean cancel = false;
        // Reset errors.
        etNameView.setError(null);
        etYearView.setError(null);
        etEngineView.setError(null);
        etVINView.setError(null);
        etInsuranceDateView.setError(null);
        etInspectionDateView.setError(null);


        // Store values at the time of the save attempt.
        String mName = etNameView.getText().toString();
        String mYear = etYearView.getText().toString();
        String mEngine = etEngineView.getText().toString();
        String mVIN = etVINView.getText().toString();
        String mInsuranceDate = etInsuranceDateView.getText().toString();
        String mInspectionDate = etInspectionDateView.getText().toString();


        if (TextUtils.isEmpty(mName)) {
            etNameView.setError(getString(R.string.error_et_new_car_name_field_required));
            etNameView.requestFocus();
            cancel = true;
        }

        if (TextUtils.isEmpty(mYear)) {
            etYearView.setError(getString(R.string.error_et_new_car_yer_field_required));
            if(!cancel) {
                etYearView.requestFocus();
                cancel = true;
            }
        }

        if (TextUtils.isEmpty(mEngine)) {
            etEngineView.setError(getString(R.string.error_et_new_car_engine_field_required));
            if(!cancel) {
                etEngineView.requestFocus();
                cancel = true;
            }
        }

        if (TextUtils.isEmpty(mVIN)) {
            etVINView.setError(getString(R.string.error_et_new_car_vin_field_required));
            if(!cancel) {
                etVINView.requestFocus();
                cancel = true;
            }
        }

        if (TextUtils.isEmpty(mInsuranceDate)) {
            etInsuranceDateView.setError(getString(R.string.error_et_new_car_insurance_date_field_required));
            if(!cancel) {
                etInsuranceDateView.requestFocus();
                cancel = true;
            }
        }

        if (TextUtils.isEmpty(mInspectionDate)) {
            etInspectionDateView.setError(getString(R.string.error_et_new_car_inspection_date_required));
            if(!cancel) {
                etInspectionDateView.requestFocus();
                cancel = true;
            }
        }

        // Reached only when all six inputs are non-empty; idCar is unboxed for the comparison.
        if (!cancel) {
            if(idCar > 0) {
                newCarActivityCallback.onCarUpdate(idCar, mName, mYear, mEngine, mVIN, mInsuranceDate, mInspectionDate);
            } else {
                newCarActivityCallback.onCarCreate(mName, mYear, mEngine, mVIN, mInsuranceDate, mInspectionDate);
            }
        }
    }


}

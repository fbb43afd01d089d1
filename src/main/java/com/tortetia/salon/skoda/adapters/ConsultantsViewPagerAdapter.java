/*
 * Pages through consultants, each page showing a name, a photo and buttons that call or e-mail
 * that consultant. The list arrives through updateConsultants. instantiateItem builds one page per
 * position, adds it to the container and returns the page view itself as the key. isViewFromObject
 * matches that key and destroyItem removes it. The subject given to the constructor is the subject
 * of every e-mail started from these pages.
 */
package com.tortetia.salon.skoda.adapters;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.api.model.Consultant;
import com.tortetia.salon.skoda.patterns.ViewHolder;
import com.tortetia.salon.skoda.utils.CropSquareTransformation;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

public class ConsultantsViewPagerAdapter extends PagerAdapter {

    private static final String TAG = "ConsultantsViewPager";

    /**
     * Empty until updateConsultants is called, so the pager has no pages before data arrives.
     */
    private List<Consultant> consultants = Collections.emptyList();

    private String subject;

    private Context context;
    private LayoutInflater inflater;

    public ConsultantsViewPagerAdapter(Context context, String subject) {
        this.context = context;
        this.subject = subject;
    }

    /**
     * Keeps the caller's list by reference and tells the pager to query getCount again.
     */
    public void updateConsultants(final List<Consultant> consultants) {
        this.consultants = consultants;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return consultants.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.viewpager_item, container, false);
        TextView tvConsultant = ViewHolder.get(itemView, R.id.tv_consultant);
        ImageView imgConsultant = ViewHolder.get(itemView, R.id.img_consultant);

        Button btnZadzwon = ViewHolder.get(itemView, R.id.btn_consultant_call);
        final Consultant consultant = consultants.get(position);

        btnZadzwon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Call: " + consultant.getPhone());
                if (consultant.getPhone() != null) {
                    String phone;
                    // Numbers that contain neither 0048 nor +48 anywhere get 0048 put in front.
                    // For example, 123456789 dials tel:0048123456789, while +48123456789 is used
                    // as is.
                    if (consultant.getPhone().indexOf("0048") == -1 && consultant.getPhone().indexOf("+48") == -1) {
                        phone = "tel:0048" + consultant.getPhone();
                    } else {
                        phone = "tel:" + consultant.getPhone();
                    }

                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
                    // ACTION_CALL dials at once, so it is started only when CALL_PHONE is already
                    // granted. Otherwise the press does nothing, and no permission is requested
                    // here.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        context.startActivity(callIntent);
                    }
                }
            }
        });

        Button btnEmail = ViewHolder.get(itemView, R.id.btn_consultant_email);
        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mailto address is the consultant's e-mail, and the body is empty. The
                // chooser lets the user pick a mail app and is titled with R.string.email_app.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + consultant.getEmail()));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.email_app)));
            }
        });

        tvConsultant.setText(consultant.getName());

        // The photo must not be null here. An empty string skips loading and leaves the ImageView
        // as the layout defines it.
        if (!consultant.getPhoto().isEmpty()) {
            // The photo is cropped square by CropSquareTransformation, then fitted inside the
            // view, with the logo drawable shown while it loads.
            Picasso.with(context).load(consultant.getPhoto())
                    .placeholder(R.drawable.logo_1200_600)
                    .transform(new CropSquareTransformation())
                    .fit()
                    .centerInside()
                    .into(imgConsultant);
        }

        // The adapter must attach the page itself, because the pager does not add the view
        // returned here.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem returned, so this cast requires the page layout's
        // root to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Page titles are the consultants' names.
        return consultants.get(position).getName();
    }

}

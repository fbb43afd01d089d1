package com.tortetia.salon.skoda.api;

import com.tortetia.salon.skoda.api.model.HistoryType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Part;

public class TortetiaFactory {

    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain");

    // One client for every service, so they share its connection pool and threads.
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .addInterceptor(new APIInterceptor())
            .build();

    private TortetiaFactory() {
    }

    /**
     * The interface paths start with "/", so only the host of endPoint is used. Calls run
     * synchronously on the subscribing thread, so APIInterceptor's RuntimeException reaches onError.
     */
    public static <T> T createRetrofitService(Class<T> clazz, String endPoint) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(endPoint)
                .client(CLIENT)
                // Must come before Gson, which would otherwise claim every type.
                .addConverterFactory(new HistoryTypePartConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        return retrofit.create(clazz);
    }

    /**
     * Sends each HistoryType of an @Part list as a plain-text part holding its id, as an
     * "idHistoryType[]" form field expects.
     */
    private static class HistoryTypePartConverterFactory extends Converter.Factory {

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                Annotation[] methodAnnotations, Retrofit retrofit) {
            if (type != HistoryType.class || !hasPart(parameterAnnotations)) {
                return null;
            }
            return new Converter<HistoryType, RequestBody>() {
                @Override
                public RequestBody convert(HistoryType value) {
                    return RequestBody.create(TEXT_PLAIN, String.valueOf(value.getIdCarHistoryType()));
                }
            };
        }

        private static boolean hasPart(Annotation[] annotations) {
            for (Annotation annotation : annotations) {
                if (annotation instanceof Part) {
                    return true;
                }
            }
            return false;
        }
    }
}

/*
 * Hands every request and response type to one shared Gson converter whose only change is a Void
 * adapter. When a body's payload is typed Void, the adapter discards whatever value the server
 * sends there, so the call parses without error; writing a Void always produces JSON null.
 */
package com.syvetor.gaper.net;

import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Reads the server's JSON into Result and the models' public snake_case fields; the data of a
 * Result<Void> is skipped.
 */
public class NsaConvertFactory extends Converter.Factory {
	/**
	 * One Gson instance built with the factory serves both directions, so an adapter registered
	 * here applies to request bodies as well as responses.
	 */
	private final GsonConverterFactory gson = GsonConverterFactory.create(new GsonBuilder()
			.registerTypeAdapter(Void.class, new TypeAdapter<Void>() {
				@Override
				public void write(JsonWriter out, Void value) throws IOException {
					out.nullValue();
				}

				@Override
				public Void read(JsonReader in) throws IOException {
					// skipValue consumes the whole value, nested objects and arrays included,
					// leaving the reader at the next field.
					in.skipValue();
					return null;
				}
			}).create());

	public static NsaConvertFactory create() {
		return new NsaConvertFactory();
	}

	@Override
	public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
		return gson.responseBodyConverter(type, annotations, retrofit);
	}

	@Override
	public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
			Annotation[] methodAnnotations, Retrofit retrofit) {
		return gson.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
	}
}

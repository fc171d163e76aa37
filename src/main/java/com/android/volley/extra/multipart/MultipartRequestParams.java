package com.android.volley.extra.multipart;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields and file parts of a multipart request body.
 */
public class MultipartRequestParams {

	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	private final Map<String, FileWrapper> files = new LinkedHashMap<String, FileWrapper>();

	public void put(String key, FileWrapper file) {
		files.put(key, file);
	}

	public void putAll(Map<String, String> params) {
		if (params != null) {
			fields.putAll(params);
		}
	}

	public HttpEntity getEntity() {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create()
				.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
				.setCharset(StandardCharsets.UTF_8);
		ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
		for (Map.Entry<String, String> field : fields.entrySet()) {
			builder.addTextBody(field.getKey(), field.getValue(), text);
		}
		for (Map.Entry<String, FileWrapper> file : files.entrySet()) {
			FileWrapper wrapper = file.getValue();
			builder.addBinaryBody(file.getKey(), wrapper.inputStream,
					ContentType.create(wrapper.contentType), wrapper.fileName);
		}
		return builder.build();
	}

	public static class FileWrapper {

		public final InputStream inputStream;
		public final String fileName;
		public final String contentType;

		public FileWrapper(InputStream inputStream, String fileName, String contentType) {
			this.inputStream = inputStream;
			this.fileName = fileName;
			this.contentType = contentType;
		}
	}
}

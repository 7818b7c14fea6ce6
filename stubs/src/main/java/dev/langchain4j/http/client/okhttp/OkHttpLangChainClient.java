/*
 * Stand-in for the OkHttp transport of the LangChain4j HTTP client (see OkHttpClientBuilder).
 */
package dev.langchain4j.http.client.okhttp;

import dev.langchain4j.exception.HttpException;
import dev.langchain4j.http.client.FormDataFile;
import dev.langchain4j.http.client.HttpClient;
import dev.langchain4j.http.client.HttpRequest;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.http.client.sse.ServerSentEventListener;
import dev.langchain4j.http.client.sse.ServerSentEventParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** LangChain4j {@link HttpClient} over OkHttp (synchronous calls and server-sent events). */
public class OkHttpLangChainClient implements HttpClient {

	private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

	private final OkHttpClient client;

	/** Constructor. */
	public OkHttpLangChainClient(OkHttpClient client) {
		this.client = client;
	}

	@Override
	public SuccessfulHttpResponse execute(HttpRequest request) throws HttpException {
		try (Response response = client.newCall(toOkHttpRequest(request)).execute()) {
			String body = readBody(response.body());
			if (!response.isSuccessful()) {
				throw new HttpException(response.code(), body);
			}
			return toResponse(response, body);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void execute(HttpRequest request, ServerSentEventParser parser, ServerSentEventListener listener) {
		client.newCall(toOkHttpRequest(request)).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				listener.onError(e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				try (response) {
					if (!response.isSuccessful()) {
						listener.onError(new HttpException(response.code(), readBody(response.body())));
						return;
					}
					listener.onOpen(toResponse(response, null));
					ResponseBody body = response.body();
					if (body != null) {
						try (InputStream stream = body.byteStream()) {
							parser.parse(stream, listener);
						}
					}
					listener.onClose();
				} catch (IOException | RuntimeException e) {
					listener.onError(e);
				}
			}
		});
	}

	private static Request toOkHttpRequest(HttpRequest request) {
		Request.Builder builder = new Request.Builder().url(request.url());
		for (Map.Entry<String, List<String>> header : request.headers().entrySet()) {
			for (String value : header.getValue()) {
				builder.addHeader(header.getKey(), value);
			}
		}
		RequestBody body = null;
		if (!request.formDataFields().isEmpty() || !request.formDataFiles().isEmpty()) {
			MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
			request.formDataFields().forEach(multipart::addFormDataPart);
			for (Map.Entry<String, FormDataFile> file : request.formDataFiles().entrySet()) {
				FormDataFile data = file.getValue();
				MediaType contentType = data.contentType() == null ? null : MediaType.parse(data.contentType());
				multipart.addFormDataPart(file.getKey(), data.fileName(),
						RequestBody.create(data.content(), contentType));
			}
			body = multipart.build();
		} else if (request.body() != null) {
			body = RequestBody.create(request.body(), contentType(request));
		}
		switch (request.method()) {
		case GET:
			builder.get();
			break;
		case DELETE:
			builder.delete(body);
			break;
		case POST:
		default:
			builder.post(body == null ? RequestBody.create(new byte[0], null) : body);
			break;
		}
		return builder.build();
	}

	private static MediaType contentType(HttpRequest request) {
		for (Map.Entry<String, List<String>> header : request.headers().entrySet()) {
			if ("content-type".equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
				MediaType type = MediaType.parse(header.getValue().getFirst());
				if (type != null) {
					return type;
				}
			}
		}
		return JSON;
	}

	private static SuccessfulHttpResponse toResponse(Response response, String body) {
		return SuccessfulHttpResponse.builder().statusCode(response.code()).headers(response.headers().toMultimap())
				.body(body).build();
	}

	private static String readBody(ResponseBody body) throws IOException {
		if (body == null) {
			return "";
		}
		return body.string();
	}
}

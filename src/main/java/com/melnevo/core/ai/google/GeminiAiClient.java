/*
 * Sends a prompt to the Gemini streamGenerateContent endpoint and returns the text of the reply.
 * complete wraps the prompt in one USER content whose parts are the prompt text and then each
 * attachment as Base64 text/plain inline data. It posts this with the inherited temperature and a
 * fixed output-token cap. It then reports token counts and joins the reply text from the list of
 * streamed response elements. The nested records mirror the request and response bodies.
 */
package com.melnevo.core.ai.google;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.LlmPrompt;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** Gemini client to generate text. Hosted on Google Vertex AI. */
public class GeminiAiClient extends GoogleAiClientBase<GeminiAiClient.IGeminiAiService> {

	private static final int MAX_OUTPUT_TOKENS = 8192;
	private final String model;

	public GeminiAiClient(
			String model,
			String project,
			String location,
			String credentialsJson,
			double temperature,
			@Nullable BiConsumer<String, Long> usageReporter
	) throws IOException {
		super(project, location, credentialsJson, temperature, usageReporter, IGeminiAiService.class);

		this.model = model;
	}

	private static @NonNull List<GeminiAiContentPart> buildRequestParts(LlmPrompt prompt) {
		var attachments = prompt.attachments().stream().map(GeminiAiInlineDataPart::of);
		// The text part always comes first, and the attachments follow in their original order.
		return Stream.<GeminiAiContentPart>concat(Stream.of(new GeminiAiTextPart(prompt.text())), attachments).toList();
	}

	@Override
	public String complete(LlmPrompt prompt) throws ServiceCallException {
		GeminiAiConfig config = new GeminiAiConfig(temperature, MAX_OUTPUT_TOKENS);
		GeminiAiContent content = new GeminiAiContent("USER", buildRequestParts(prompt));
		// A ServiceCallException is thrown when the service call yields an empty Optional.
		var response = Retrofit
				.executeServiceCall(ensureService().performPrediction(model, new GeminiAiPredictRequest(List.of(content), config)))
				.orElseThrow(() -> new ServiceCallException("No response returned from LLM!"));

		if (usageReporter != null) {
			// Counts are reported for every list element that carries usageMetadata, so one call
			// can invoke the reporter several times per key.
			for (GeminiAiPredictResponse responsePart : response) {
				if (responsePart.usageMetadata != null) {
					usageReporter.accept("input-tokens", (long) responsePart.usageMetadata.promptTokenCount);
					usageReporter.accept("output-tokens", (long) responsePart.usageMetadata.candidatesTokenCount);
				}
			}
		}

		StringBuilder result = new StringBuilder();
		for (GeminiAiPredictResponse responsePart : response) {
			// Only the first candidate of each element is read. Elements without candidates or
			// content add nothing, so the result can be an empty string.
			if (responsePart.candidates != null && responsePart.candidates.getFirst().content != null) {
				responsePart.candidates.getFirst().content.parts.forEach(part -> {
					result.append(part.text);
				});
			}
		}
		return result.toString();
	}

	interface IGeminiAiService extends IRetrofitApi {

		/**
		 * The model argument fills the {model} path segment, and the reply arrives as a list of
		 * partial responses.
		 */
		@POST("publishers/google/models/{model}:streamGenerateContent")
		@NonNull
		Call<List<GeminiAiPredictResponse>> performPrediction(@Path("model") String model, @Body GeminiAiPredictRequest request);

	}

	private interface GeminiAiContentPart {
	}

	record GeminiAiPredictRequest(List<GeminiAiContent> contents, GeminiAiConfig generationConfig) {
	}

	private record GeminiAiContent(String role, List<GeminiAiContentPart> parts) {
	}

	private record GeminiAiTextPart(String text) implements GeminiAiContentPart {
	}

	private record GeminiAiInlineDataPart(GeminiAiInlineData inlineData) implements GeminiAiContentPart {
		private static GeminiAiInlineDataPart of(String attachment) {
			// The attachment is encoded as UTF-8 bytes and then as Base64; for example "hi"
			// becomes "aGk=".
			String data = Base64.getEncoder().encodeToString(attachment.getBytes(StandardCharsets.UTF_8));
			return new GeminiAiInlineDataPart(new GeminiAiInlineData(data, "text/plain"));
		}
	}

	private record GeminiAiInlineData(String data, String mimeType) {
	}

	private record GeminiAiConfig(double temperature, int maxOutputTokens) {
	}

	record GeminiAiPredictResponse(List<GeminiAiCandidate> candidates, GeminiAiMetadata usageMetadata) {
	}

	private record GeminiAiResponseContent(String role, List<GeminiAiTextPart> parts) {
	}

	private record GeminiAiCandidate(GeminiAiResponseContent content) {
	}

	private record GeminiAiMetadata(int promptTokenCount, int candidatesTokenCount, int totalTokenCount) {
	}

}

package com.melnevo.core.ai.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.ai.routing.AiModelRouting;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.option.CustomTypeOption;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import jakarta.enterprise.inject.spi.CDI;

import java.util.ArrayList;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The model routing of the server: the rules that select, per request (task, user, project, ...), the models of the
 * configured AI engine providers to use. Without rules no AI model is used.
 */
@ExportToTypeScript
@Option(id = AiModelRoutingOption.OPTION_ID, name = "AI Model Routing", type = EOptionType.SERVER, category = EOptionCategory.AI, orderingHint = 2999)
@IndexValueClass(containedInBackup = true)
public class AiModelRoutingOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "ai-model-routing";

	/** The routing rules. */
	@JsonProperty
	@CustomTypeOption
	@OptionFieldDescription(name = "Model Routing", description = "Ordered rules selecting the AI models (by their "
			+ "fully qualified name '<provider configuration>/<model>') per task, user, group, project or task details. "
			+ "The first matching rule with an available model decides.")
	public AiModelRouting routing = new AiModelRouting(new ArrayList<>());

	/** Returns the routing. */
	public AiModelRouting getRouting() {
		if (routing == null) {
			return new AiModelRouting(new ArrayList<>());
		}
		return routing;
	}

	/** Checks the rules, whose models must be models of the configured AI engine providers. */
	@Override
	public @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		IAiModelProvider.AiModelNames names = CDI.current().select(IAiModelProvider.class).get()
				.listModelNames(storageInfo);
		return getRouting().validate(
				name -> names.chatModelNames().contains(name) || names.embeddingModelNames().contains(name));
	}

	@Override
	public void executedActionsAfterModification(IndexLayer indexLayer, String optionId) {
		indexLayer.getMessageBroker().sendMessage("ai-options-changed", getClass().getSimpleName());
	}
}

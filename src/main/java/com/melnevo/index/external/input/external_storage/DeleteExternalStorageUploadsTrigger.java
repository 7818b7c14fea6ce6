/*
 * Job that deletes uploads from a project's external storage, either every upload of a partition
 * or only those of one commit. It resolves the storage backend from the project configuration and
 * hands deletion to ExternalStorageUploadDeleter. It then asks the scheduler to run the change
 * synchronizer trigger named by that storage, and it runs with fully isolated priority
 * concurrency.
 */
package com.melnevo.index.external.input.external_storage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.utils.ProjectUtils;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.lang.ObjectUtils;
import org.jspecify.annotations.Nullable;

public class DeleteExternalStorageUploadsTrigger extends PrivilegedTriggerBase {


	@Override
	public void execute() throws Exception {
		JobParameter parameter = jobDescriptor.getParameterObject(JobParameter.class);
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		IExternalStorageConfiguration externalStorage = resolveExternalStorage(projectId);
		ExternalStorageUploadDeleter deleter = ExternalStorageUploadDeleter.create(indexLayer, externalStorage, projectId);
		CommitDescriptor commit = parameter.commit();
		// A null commit in the job parameter widens the deletion to the whole partition.
		if (commit == null) {
			deleter.deleteUploadsOfPartition(parameter.partition());
		} else {
			deleter.deleteUploadsOfCommit(parameter.partition(), commit);
		}
		// The synchronizer is scheduled only after the deleter returns normally; an exception
		// during deletion skips it.
		ISchedulerCommunicator.getInstance().scheduleChangeSynchronizer(
				indexLayer,
				projectId,
				externalStorage.getChangeSynchronizerTriggerId(),
				SchedulingReason.of(
						"Deletion of external storage uploads in partition '%s' triggered by user.".formatted(parameter.partition())
				));
	}

	private IExternalStorageConfiguration resolveExternalStorage(InternalProjectId projectId)
			throws StorageException, ProjectConfigurationException {
		// A missing project configuration becomes a StorageException, and a project without
		// external storage becomes a ProjectConfigurationException; either one ends execute before
		// anything is deleted.
		ProjectConfiguration projectConfiguration = ObjectUtils.requireNonNullElseThrow(
				ProjectUtils.retrieveProjectConfig(projectId, indexLayer),
				() -> new StorageException("Failed to load project configuration for project '%s'".formatted(projectId)));
		return ExternalStorageLookup.getInstance()
				.getStorageBackend(
						projectConfiguration,
						indexLayer.openGlobalIndex(ExternalStorageBackendIndex.class)
				)
				.orElseThrow(
						() -> new ProjectConfigurationException("Project '%s' does not use external storage. Nothing to delete."
								.formatted(projectId)));
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	/**
	 * Read from the job descriptor's parameter object; leaving commit out selects whole-partition
	 * deletion.
	 */
	public record JobParameter(@JsonProperty String partition, @JsonProperty @Nullable CommitDescriptor commit) {
	}
}

package com.melnevo.index.notifications;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.mail.MailSender;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;

/** The project, commit and storage access that the notifiers of one {@link NotificationTrigger} run work on. */
public class NotificationContext {

	private final IndexLayer indexLayer;

	private final ProjectInfo projectInfo;

	private final CommitDescriptor commit;

	private final ProjectStorageSystem projectStorageSystem;

	private final GlobalStorageSystem globalStorageSystem;

	private final MetricSchemaRetrieverFactory schemaRetrieverFactory;

	private final MailSender mailSender = new MailSender();

	private NotificationContext(IndexLayer indexLayer, ProjectInfo projectInfo, CommitDescriptor commit)
			throws StorageException {
		this.indexLayer = indexLayer;
		this.projectInfo = projectInfo;
		this.commit = commit;
		this.projectStorageSystem = indexLayer.openProjectStorageSystem(projectInfo);
		this.globalStorageSystem = indexLayer.openGlobalStorageSystem();
		this.schemaRetrieverFactory = new MetricSchemaRetrieverFactory(projectStorageSystem);
	}

	/**
	 * Creates the context for the project and scheduling commit of the job, or returns <code>null</code> if the job
	 * has no commit or its project no longer exists.
	 */
	public static @Nullable NotificationContext createNotificationContext(JobDescriptor jobDescriptor,
			IndexLayer indexLayer) throws StorageException {
		CommitDescriptor commit = jobDescriptor.getSchedulingCommitDescriptor();
		if (commit == null) {
			return null;
		}
		ProjectInfo projectInfo = indexLayer.resolveProject(jobDescriptor.getInternalProjectId());
		if (projectInfo == null) {
			return null;
		}
		return new NotificationContext(indexLayer, projectInfo, commit);
	}

	/** Returns the index layer. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the analyzed commit the notifications are about. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the internal id of the project. */
	public InternalProjectId getInternalId() {
		return projectInfo.getInternalId();
	}

	/** Returns the primary public id of the project. */
	public PublicProjectId getPrimaryPublicId() {
		return projectInfo.getPrimaryPublicId();
	}

	/** Returns all public ids (primary id and aliases) of the project. */
	public List<PublicProjectId> getPublicIds() {
		return projectInfo.getPublicIds();
	}

	/** Returns the name of the project as shown to users. */
	public String getProjectReadableName() {
		return projectInfo.getName();
	}

	/** Returns the storage system of the project. */
	public ProjectStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	/** Returns the global storage system. */
	public GlobalStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** Returns the factory for the metric schemas of the project. */
	public MetricSchemaRetrieverFactory getSchemaRetrieverFactory() {
		return schemaRetrieverFactory;
	}

	/** Returns the sender of the notification mails. */
	public MailSender getMailSender() {
		return mailSender;
	}
}

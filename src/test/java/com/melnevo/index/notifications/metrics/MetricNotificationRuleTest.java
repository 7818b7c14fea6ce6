package com.melnevo.index.notifications.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.shared.CommitDescriptor;

import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.notifications.NotificationTrigger;
import com.melnevo.service.reports.AnalyzedProject;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/** Metric notification rules evaluated at an analyzed commit of a project of the running server. */
class MetricNotificationRuleTest {

	/**
	 * An assessment rule's threshold "(yellow, red)" is read in that order: the short method of the project is all
	 * green, so it violates a yellow threshold below zero but not a red one of 50%.
	 */
	@Test
	void assessmentRuleReadsYellowThenRed() throws Exception {
		AnalyzedProject project = AnalyzedProject.create("reports4-rules", "dev@example.com");
		ServerWorker.runJobs("reports4-rules", 500);
		RunningServer.get().container.runOp(() -> {
			IndexLayer indexLayer = RunningServer.get().container.select(IndexLayer.class).get();
			NotificationContext context = NotificationContext.createNotificationContext(new JobDescriptor(
					indexLayer.resolveToInternalProjectId("reports4-rules"), ETriggerType.BLOCK,
					NotificationTrigger.class.getName(), new CommitDescriptor("master", project.time()), false, "test",
					false), indexLayer);
			User admin = indexLayer.openGlobalStorageSystem().openGlobalIndex(UserIndex.class).getUser("admin");

			NotificationThresholdViolationInfo info = new MetricNotificationRule("rule", "reports4-rules",
					"Method Length Assessment", "(-1, 50)", "", admin).matches(context);
			assertEquals(ENotificationThresholdType.YELLOW, info.thresholdType(), info.toString());
			assertEquals(-1.0, info.threshold());
			assertFalse(new MetricNotificationRule("rule", "reports4-rules", "Method Length Assessment", "(50, 50)", "", admin)
					.matches(context).isViolated());
		});
	}
}

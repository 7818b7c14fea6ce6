/*
 * Declares the one Retrofit endpoint that fetches a Git repository by id, and the Jackson types
 * for its id, name, remote URL and owning project. The project sub-object stays private and is
 * read through getProjectId and getProjectName. TfsHttpConnection checks responses of this
 * Repository type for HTML bodies and turns them into an invalid-credentials error.
 */
package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import retrofit2.http.GET;
import retrofit2.http.Path;

@SuppressWarnings("unused")
public interface IRepositoryRestClient extends IRetrofitApi {

	@GET("_apis/git/repositories/{repositoryId}?api-version=5.0")
	Repository getRepository(@Path("repositoryId") String repoId) throws ServiceCallException;

	class Repository {
		@JsonProperty("id")
		private String id;

		@JsonProperty("name")
		private String name;

		@JsonProperty("remoteUrl")
		private String remoteUrl;

		@JsonProperty("project")
		private Project project;

		public String getName() {
			return name;
		}

		public String getId() {
			return id;
		}

		public String getRemoteUrl() {
			return remoteUrl;
		}

		/**
		 * Throws a {@link NullPointerException} if the server response contained no project.
		 */
		public String getProjectId() {
			return project.id;
		}

		/**
		 * Throws a {@link NullPointerException} if the server response contained no project.
		 */
		public String getProjectName() {
			return project.name;
		}
	}

	class Project {
		@JsonProperty("id")
		private String id;

		@JsonProperty("name")
		private String name;
	}
}

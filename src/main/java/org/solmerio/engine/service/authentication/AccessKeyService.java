/*
 * Serves a user's access keys over REST under the user path segment. Each operation opens the
 * global encrypted access key index anew through getIndex and hands the work to that index or to
 * AccessKeyHandler, so the service keeps no state of its own between requests.
 */
package org.solmerio.engine.service.authentication;

import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKey;
import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKeyDTO;
import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKeyHandler;
import com.melnevo.core.authenticate.melnevo.accesskeys.EncryptedAccessKeyIndex;

import jakarta.ws.rs.Path;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

@Path("api/users/{user}/access-key")
public class AccessKeyService extends ApiBase implements AccessKeyServiceApi {

	@Override
	public String createNewRandomAccessKey(String username) throws StorageException {
		// AccessKeyHandler both creates and stores the key, and the string it returns goes
		// straight back to the caller.
		return AccessKeyHandler.createAndStoreEncryptedAccessKey(username, getIndex());
	}

	@Override
	public List<AccessKeyDTO> getAccessKeysMetadata(String username) throws StorageException {
		List<AccessKey> accessKeys = getIndex().getAccessKeys(username);
		// Each stored key becomes one DTO, in index order, and an empty key list yields an empty
		// unmodifiable list.
		return accessKeys.stream().map(AccessKeyDTO::new).toList();
	}

	@Override
	public void removeAccessKeys(String username, Set<String> keysToBeRemoved) throws StorageException {
		getIndex().removeAccessKeys(username, keysToBeRemoved);
	}

	/**
	 * This method is not declared in AccessKeyServiceApi and has no annotation here, so JAX-RS
	 * maps no HTTP route to it.
	 */
	public void removeAllAccessKeys(String username) throws StorageException {
		getIndex().removeAccessKey(username);
	}

	/**
	 * The index is opened on every call, and a StorageException from opening it propagates out of
	 * whichever operation called this.
	 */
	private EncryptedAccessKeyIndex getIndex() throws StorageException {
		return openGlobalIndex(EncryptedAccessKeyIndex.class);
	}
}

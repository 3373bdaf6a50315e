/*
 * Fills in login details on connection resource definitions from the identities of a user, matched
 * through server components and authentication domains searched in a metadata repository. The
 * repository search results and the user's identity list are each fetched once and cached on the
 * instance. updateCredential picks a lookup name from the resource, findCredential resolves it to
 * an identity, and the identity's principal and a re-encoded credential are written back into the
 * resource. Lookup and encoding failures are rethrown as RTDMException naming the resource.
 */
package com.ralnoro.analytics.ph.common.session;

import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.jaxb.JDBCConnectionResource;
import com.ralnoro.analytics.ph.common.jaxb.SystemResourceDefinitionType;
import com.ralnoro.analytics.ph.common.jaxb.WSConnectionResource;
import com.ralnoro.analytics.ph.common.util.RDMCipher;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.metadata.Metadata;
import com.ralnoro.services.information.metadata.ServerComponentInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.util.SasPasswordEncodingException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class CredentialLookup {

    private static final Logger _logger = Logger.getLogger(CredentialLookup.class);

    private final UserContextInterface _user;
    private final OMIRepositoryInterface _repository;
    /**
     * These three caches start null and are filled on first use, then kept for the life of the
     * instance, so later repository or identity changes are not seen by this object.
     */
    private List<ServerComponentInterface> _servers = null;
    private List<String> _domains = null;
    private List<UserIdentityInterface> _identities = null;

    public CredentialLookup(UserContextInterface user, OMIRepositoryInterface repository) {
        _user = user;
        _repository = repository;
    }

    /**
     * The user context is read from the session once here and is not re-read later.
     */
    public CredentialLookup(SessionContextInterface session, OMIRepositoryInterface repository) throws IllegalStateException,
            RemoteException {
        _user = session.getUserContext();
        _repository = repository;
    }

    /**
     * Retrieves the server components from the repository, cached after the first call.
     * @throws ServiceException 
     * @throws RemoteException 
     */
    private List<ServerComponentInterface>  getServers() throws ServiceException, RemoteException {
        // The repository is searched only on the first call; later calls return the same cached
        // list.
        if (_servers == null) {
            Filter filter = new Filter();
            filter.setType("ServerComponent");
            filter.setFilterComponent(new FilterComponent());
            _servers = _repository.search(filter);
            _logger.trace("Retrieved servers: " + _servers);
        }
        return _servers;
    }

    public List<String> getServerNames() throws ServiceException, RemoteException {
        // Builds a new list of names on each call, in the order of the cached server list.
        List<String> retVal = new ArrayList<String>();
        for (ServerComponentInterface server : getServers()) {
            retVal.add(server.getName());
        }
        return retVal;
    }

    public List<String> getDomains() throws ServiceException, RemoteException {
        if (_domains == null) {
            Filter filter = new Filter();
            filter.setType("AuthenticationDomain");
            filter.setFilterComponent(new FilterComponent());
            List<String> list = new ArrayList<String>();
            // Each search result is cast to Metadata only to take its name.
            for (Object obj : _repository.search(filter)) {
                list.add(((Metadata) obj).getName());
            }
            _domains = list;
            _logger.trace("Retrieved domains: " + _domains);
        }
        // The cached list itself is returned, so a caller that modifies it changes what later
        // calls return.
        return _domains;
    }

    private List<UserIdentityInterface> getIdentities() throws RemoteException {
        if (_identities == null) {
            _identities = _user.getIdentities();
        }
        // This trace runs on every call, including cached ones.
        _logger.trace("Retrieved identities: " + _identities);
        return _identities;
    }

    /**
     * Returns the matching identity, or null when nothing matches.
     */
    private UserIdentityInterface findCredential(String name) throws ServiceException, RemoteException {

        
        ServerComponentInterface server = null;
        // find in formal server names first
        for (ServerComponentInterface s : getServers()) {
            // Server names are matched exactly and case-sensitively, and the first matching server
            // is used.
            if (s.getName().contentEquals(name)) {
                server = s;
                break;
            }
        }
        // If a server matches but none of its domains has an identity, the result is null; the
        // name is not retried as a domain.
        if (server != null) {            
            // The outer loop runs over the server's domains, so their order sets priority: with
            // domains [A, B] and identities for B then A, the identity for A is returned.
            for (Object domain : server.getDomains()) {
                for (UserIdentityInterface identity : getIdentities()) {
                    if (identity.getDomain().equals(domain)) {
                            return identity;
                    }
                }
            }
        }
        else {
            // otherwise treat the name as an authentication domain
            for (UserIdentityInterface identity : getIdentities()) {
            if (identity.getDomain().equals(name)) {
                return identity;
            }
        }
        }
        return null;
    }

    /**
     * Null stays null and empty stays empty; any other value is decrypted and encrypted again
     * through RDMCipher.
     */
    private String encodeSas002(String orig) throws SasPasswordEncodingException {
    	if (orig == null) {
    		return null;
    	}
    	else if (orig.length() == 0) {
    		return "";
    	}
    	else {
	    	String dec = RDMCipher.decrypt(orig);
	        return RDMCipher.encrypt(dec);
    	}
    }
    /**
     * Only JDBC and web-service resources are changed; other resource types pass through
     * unchanged, as do resources whose lookup name is null or has no matching identity.
     */
    public void updateCredential(SystemResourceDefinitionType resource) {
        try {
            String name;
            if (resource instanceof JDBCConnectionResource) {
                // The JDBC user field serves as the lookup name and is then overwritten with the
                // identity's principal.
                name = ((JDBCConnectionResource) resource).getDetails().getUser();
                if (name != null) {
                    UserIdentityInterface identity = findCredential(name);
                    if (identity != null) {
                        ((JDBCConnectionResource) resource).getDetails().setUser((String) identity.getPrincipal());
                        ((JDBCConnectionResource) resource).getDetails().setPassword(
                                encodeSas002((String) identity.getCredential()));
                    }
                }

            }
            else if (resource instanceof WSConnectionResource) {
                // For web services, the auth domain is the preferred lookup name, with the auth
                // user used only when the domain is null.
                name = ((WSConnectionResource) resource).getWSConnection().getAuthDomain();
                if (name == null) {
                    name = ((WSConnectionResource) resource).getWSConnection().getAuthUser();
                }
                if (name != null) {
                    UserIdentityInterface identity = findCredential(name);
                    if (identity != null) {
                        ((WSConnectionResource) resource).getWSConnection().setAuthUser(
                                (String) identity.getPrincipal());
                        ((WSConnectionResource) resource).getWSConnection().setAuthPassword(
                                encodeSas002((String) identity.getCredential()));
                    }
                }
            }
        }
        catch (ServiceException e) {
            // Each checked failure is wrapped the same way, so callers see one unchecked exception
            // that carries the resource name.
            throw new RTDMException("Unable to retrieve credentials for resource " + resource.getName(), e);
        }
        catch (RemoteException e) {
            throw new RTDMException("Unable to retrieve credentials for resource " + resource.getName(), e);
        }
        catch (SasPasswordEncodingException e) {
            throw new RTDMException("Unable to retrieve credentials for resource " + resource.getName(), e);
        }
    }

    public void updateCredential(Collection<SystemResourceDefinitionType> resources) {

        // The first failing resource stops the loop, and resources before it stay updated.
        for (SystemResourceDefinitionType resource : resources) {
            updateCredential(resource);
        }

    }

}

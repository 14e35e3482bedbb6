/*
 * Serves GET /users/{userId} and returns one user mapped to a UserDTO. The literal @currentUser,
 * compared ignoring case, resolves to the caller's own id from the authorization manager and needs
 * no privilege. Any other value is converted to a Long and needs the VIEWUSER privilege.
 * Authorization, service and validation failures become RestExceptions carrying 403, 500 and 400.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.mapper.builder.ValidatorException;
import com.ralnoro.finserv.creditfraud.mapper.dto.UserDTO;
import com.ralnoro.finserv.rest.utils.RestUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * This is a collection of User resources.
 * 
 */
@Controller
@RequestMapping("/users")
public class UsersController extends RestController
{
	@RequestMapping(value = "/{userId}", method = RequestMethod.GET, 
					headers="Accept=application/json", 
					produces = { "application/vnd.sas.finance.decision.rule+json",
								 MediaType.APPLICATION_JSON_VALUE})
	public ResponseEntity<UserDTO> getCurrentUser(@PathVariable String userId,
			HttpServletRequest req)
		throws RestException
	{
		UserDTO ret = null;
		
		try
		{
			Long uid = null;
			boolean authorizedForPrivilege = false;
			
			// Example: both @currentUser and @CURRENTUSER take this branch, while 42 goes to the
			// else branch.
			if (userId == null || userId.equalsIgnoreCase("@currentUser"))
			{
				uid = this.getAuthorizationManager().getUserID();
				authorizedForPrivilege = true;
			}
			else
			{
				uid = RestUtils.getValidatedField("userId", userId, Long.class);
				authorizedForPrivilege = 
					this.getAuthorizationManager().isAuthorizedForPrivilege("VIEWUSER");
			}
			
			// The privilege check comes before the service call, so an unauthorised request never
			// loads the user.
			if (!authorizedForPrivilege)
			{
				throw new AuthorizationException();
			}
				
			User user = getUserAdminService().getUser(uid);
			
			// An unknown id leaves ret null, so the response is 200 OK with an empty body rather
			// than 404.
			if (user != null)
			{
				ret = this.getDataMapper().map(user, UserDTO.class);
			}
		}
		catch(AuthorizationException e)
		{
			Error err = new Error(
					HttpStatus.FORBIDDEN.value(), 
					1,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		}
		catch (ServiceException e)
		{
			Error err = new Error(
					HttpStatus.INTERNAL_SERVER_ERROR.value(), 
					1,
					e.getLocalizedMessage(req.getLocale()));
			throw new RestException(err);
		}
		catch (ValidatorException e)
		{
			Error err = new Error(
					HttpStatus.BAD_REQUEST.value(), 3,
					e.getLocalizedMessage());
			throw new RestException(err);
		}
			
		return new ResponseEntity<UserDTO>(ret, HttpStatus.OK);
	}
}

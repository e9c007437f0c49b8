/*
 * Plain data holder for one user, filled by Gson from the server's JSON, with toString giving the
 * username.
 */
package com.miderio.rate_this.profile;

public class User {

	public long user_id;
	public String username;
	public String score;
	public String title;

	public String toString() {
		return username;
	}
}

// Stand-in for the Sina Weibo SDK v1's Oauth2AccessTokenHeader: chooses the "OAuth2 <token>" Authorization header.
package com.weibo.net;

public class Oauth2AccessTokenHeader {
}

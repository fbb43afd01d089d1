package com.tortetia.salon.skoda.api.response;

/**
 * Declares no fields; the app reads nothing from this reply.
 */
public class CrashText extends AbstractApiResponse
{
}

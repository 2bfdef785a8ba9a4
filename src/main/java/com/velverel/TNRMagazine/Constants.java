/*
 * Fixed ids and endpoints of this build: the publisher and title ids that make up bucket keys, the
 * keys for AWS and the social services, and the URLs of the statistics queue and the ad server.
 */
package com.velverel.TNRMagazine;

/**
 * Identifiers of this build's title and the services it talks to. The keys are placeholders: the
 * servers that check them stand in for the real ones (see stubs/).
 */
public class Constants {
	public static final int EDITORA_ID = 12;
	public static final int TITULO_ID = 34;
	public static final String BUCKET_REVISTAS = "revistas-velverel";

	public static final String AWS_ACCESS_KEY = "AKIAEXEMPLO";
	public static final String AWS_SECRET_KEY = "segredo-exemplo";
	/**
	 * The queue name ends in the title id.
	 */
	public static final String SQS_URL = "https://sqs.us-east-1.amazonaws.com/000000000000/estatisticas_" + TITULO_ID;

	/**
	 * Admag appends the edition id, and for an insert's page also the insert's name and
	 * index.html.
	 */
	public static final String ADMAG_URL = "https://ads.revistas.example/encartes/";

	public static final String facebookID = "000000000000000";
	public static final String facebookSecret = "facebook-segredo-exemplo";
	public static final String twitterKey = "twitter-chave-exemplo";
	public static final String twitterSecret = "twitter-segredo-exemplo";
}

/*
 * Sends one message to the title's statistics queue: each call builds an SQS client with the keys
 * from Constants, sets the us-east-1 region and posts the body Base64-encoded to SQS_URL.
 */
package amazon;

import android.util.Base64;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.velverel.TNRMagazine.Constants;

/**
 * The title's statistics queue.
 */
public class SQS {

	/**
	 * The body goes Base64-encoded; the caller keeps it under the queue's size limit.
	 */
	public static void sendMessage(String message) {
		AmazonSQSClient sqs = new AmazonSQSClient(new BasicAWSCredentials(Constants.AWS_ACCESS_KEY, Constants.AWS_SECRET_KEY));
		sqs.setRegion(Region.getRegion(Regions.US_EAST_1));
		// getBytes uses the platform's default charset before the Base64 step.
		sqs.sendMessage(Constants.SQS_URL, Base64.encodeToString(message.getBytes(), Base64.DEFAULT));
	}
}

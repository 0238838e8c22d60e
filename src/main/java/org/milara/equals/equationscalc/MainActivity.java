/*
 * Launcher activity whose onCreate only starts ExamappActivity; it sets no layout of its own and
 * does not finish itself.
 */
package org.milara.equals.equationscalc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import self.milara.examapp.ExamappActivity;

public class MainActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent examappIntent = new Intent(this, ExamappActivity.class);
		startActivity(examappIntent);
	}
}

package com.zenvator.coberim.ui;

import net.tsz.afinal.FinalActivity;

/**
 * 封装集成自FinalActivity的基类。
 * 
 */
public class BaseActivity extends FinalActivity {

}

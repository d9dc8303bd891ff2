/*
 * Shows a dialog where the user picks a country, then a state, then a city, with one shared
 * ListView whose rows depend on choisrType (1 country, 2 state, 3 city). Countries come from
 * MarketUtils.GetCountryDatas, while states and cities are fetched through ApiClient and cached in
 * stateVec and cityVec until a different parent is picked. All state lives in the Builder, and
 * create() must run before any click handler, since it binds the views those handlers use. Save
 * validates the picks and broadcasts a LocationInfo with action
 * "com.syvetor.gaper.choiselocation". With type 1, picking a city needs a nonzero "is_vip"
 * preference.
 */
package com.syvetor.gaper.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.gaper.R;
import com.syvetor.gaper.activity.ActivityPayVIP_New;
import com.syvetor.gaper.model.City;
import com.syvetor.gaper.model.Country;
import com.syvetor.gaper.model.LocationInfo;
import com.syvetor.gaper.model.State;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.MarketUtils;

import java.util.List;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Adds no behaviour of its own; the Builder below builds and wires every instance.
 */
public class Dialog_ChoiseArea extends Dialog {

	public Dialog_ChoiseArea(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Holds every field the header handlers, the adapter and the network callbacks read and write,
	 * so a Builder backs a single dialog built by create().
	 */
	@SuppressWarnings("unchecked")
	public static class Builder {
		private Context mContext;
		private Dialog_ChoiseArea dialog;
		private LocationInfo locationInfo;
		private Dialog_Loading.Builder dialog_loading;
		protected SharedPreferences sp;

		/**
		 * Captured once in the constructor and used by create() to size the dialog window.
		 */
		private int ScreenWidth,ScreenHeight;
		/**
		 * Copied into the dialog only inside create(), so setCannel must be called before create()
		 * to have any effect.
		 */
		private boolean isCannel = true;

		/**
		 * With 0, save also requires a state and a city whenever those lists were loaded with
		 * entries; with 1, picking a city is gated on the VIP preference.
		 */
		private int type = 0;

		private RelativeLayout layout_country, layout_state, layout_city;
		private TextView tv_country, tv_state, tv_city;
		private ListView listview_data;

		/**
		 * Starts at 0, meaning no list has been opened yet; every AreaAdapter call reads it to
		 * decide which cached list supplies its rows.
		 */
		private int choisrType = 0;

		private Vector<Country> countryVec;
		private List<State> stateVec;
		private List<City> cityVec;
		private Country choiseCountry;
		private State choiseState;
		private City choiseCity;

		/**
		 * Ids of the last committed picks; the adapter compares a new pick against them to decide
		 * whether the cached child lists and picks must be dropped.
		 */
		private String tempCountryId = "", tempStateId = "", tempCityId = "";

		@SuppressWarnings("deprecation")
		public Builder(Context context, LocationInfo locationInfo, int type) {
			this.mContext = context;
			this.locationInfo = locationInfo;
			this.type = type;
			dialog_loading = new Dialog_Loading.Builder(mContext);
			dialog_loading.setCannel(false);
			// Read by the city pick handler for the "is_vip" flag.
			sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);

			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			ScreenWidth = wm.getDefaultDisplay().getWidth();
			ScreenHeight = wm.getDefaultDisplay().getHeight();
		}

		public void setCannel(boolean isCannel) {
			this.isCannel = isCannel;
		}

		public Dialog_ChoiseArea create() {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dialog = new Dialog_ChoiseArea(mContext, R.style.MyDialog);
			dialog.setCancelable(isCannel);
			View layout = inflater.inflate(R.layout.dialog_choisearea, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			// Width takes the full screen and height takes 80 percent of it, truncated; for a 1920
			// pixel tall screen that is (int)(1920*0.8) = 1536.
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = ScreenWidth;
			lp.height = (int)(ScreenHeight*0.8);

			TextView tv_cancel = (TextView) layout.findViewById(R.id.tv_cancel);
			TextView tv_save = (TextView) layout.findViewById(R.id.tv_save);
			layout_country = (RelativeLayout) layout.findViewById(R.id.layout_country);
			tv_country = (TextView) layout.findViewById(R.id.tv_country);
			layout_state = (RelativeLayout) layout.findViewById(R.id.layout_state);
			tv_state = (TextView) layout.findViewById(R.id.tv_state);
			layout_city = (RelativeLayout) layout.findViewById(R.id.layout_city);
			tv_city = (TextView) layout.findViewById(R.id.tv_city);
			listview_data = (ListView) layout.findViewById(R.id.listview_data);

			// Preloads the picks and labels from a location passed in, so reopening the dialog
			// starts from the previous choice.
			if (locationInfo != null) {
				if(locationInfo.country != null){
					choiseCountry = locationInfo.country;
					tempCountryId = choiseCountry.id;
					tv_country.setText(choiseCountry.name);
					
					// A country id of "0" hides the state row, city row and list, leaving only the
					// country row visible.
					if(tempCountryId.equals("0")){
						layout_state.setVisibility(View.GONE);
						layout_city.setVisibility(View.GONE);
						listview_data.setVisibility(View.GONE);
					}
				}
				if(locationInfo.state != null){
					choiseState = locationInfo.state;
					tempStateId = choiseState.id;
					tv_state.setText(choiseState.name);
				}
				if(locationInfo.city != null){
					choiseCity = locationInfo.city;
					tempCityId = choiseCity.id;
					tv_city.setText(choiseCity.name);
				}
			}

			tv_cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			tv_save.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Nothing picked at all means the tap does nothing, with no message.
					if (choiseCountry == null && choiseState == null
							&& choiseCity == null) {
						return;
					}

					// Validation runs country, then state, then city, and stops at the first gap
					// with a toast, leaving the dialog open. Example: type 0, a country chosen,
					// stateVec loaded with 5 states and no state chosen shows tip 2. If states
					// were never loaded (stateVec null) or came back empty, the state check passes
					// with a null state.
					LocationInfo locationInfo = new LocationInfo();
					if (choiseCountry == null) {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.choice_location_tip_1), Toast.LENGTH_SHORT).show();
					} else {
						locationInfo.country = choiseCountry;

						if (type == 0 && stateVec != null
								&& stateVec.size() > 0 && choiseState == null) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.choice_location_tip_2), Toast.LENGTH_SHORT).show();
						} else {
							locationInfo.state = choiseState;
							if (type == 0 && cityVec != null
									&& cityVec.size() > 0 && choiseCity == null) {
								Toast.makeText(mContext, mContext.getResources().getString(R.string.choice_location_tip_3), Toast.LENGTH_SHORT).show();
							} else {
								locationInfo.city = choiseCity;

								// The result leaves only by broadcast, so a receiver registered
								// for this action must be listening for the pick to be used.
								Intent intent = new Intent();
								intent.setAction("com.syvetor.gaper.choiselocation");
								Bundle bundle = new Bundle();
								bundle.putSerializable("locationInfo", locationInfo);
								intent.putExtras(bundle);
								mContext.sendBroadcast(intent);

								dialog.dismiss();
							}
						}
					}
				}
			});

			// The country header opens the country list, or toggles it when countries are already
			// the list's mode.
			layout_country.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Countries load lazily on the first tap, and load again on a later tap if the
					// earlier load gave an empty list.
					if (countryVec == null || countryVec.size() <= 0) {
						countryVec = MarketUtils
								.GetCountryDatas(mContext, 0);
					}

					if (choisrType == 1) {
						// A second tap on the same header collapses the list and brings the state
						// and city rows back.
						if (listview_data.getVisibility() == View.GONE) {
							layout_state.setVisibility(View.GONE);
							layout_city.setVisibility(View.GONE);
							listview_data.setVisibility(View.VISIBLE);
							AreaAdapter adapter = new AreaAdapter();
							listview_data.setAdapter(adapter);
						} else {
							layout_state.setVisibility(View.VISIBLE);
							layout_city.setVisibility(View.VISIBLE);
							listview_data.setVisibility(View.GONE);
						}
					} else {
						layout_state.setVisibility(View.GONE);
						layout_city.setVisibility(View.GONE);
						listview_data.setVisibility(View.VISIBLE);
						AreaAdapter adapter = new AreaAdapter();
						listview_data.setAdapter(adapter);
					}

					// Set after the branch so the next tap and the adapter both treat the list as
					// showing countries.
					choisrType = 1;
				}
			});

			// The state header needs a picked country because states are requested by
			// choiseCountry.id.
			layout_state.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (choiseCountry == null)
						return;

					if (choisrType == 2) {
						if (listview_data.getVisibility() == View.GONE) {
							// Reuses cached states when there are any; otherwise it requests them,
							// so a cached empty list is requested again.
							if (stateVec != null && stateVec.size() > 0) {
								listview_data.setVisibility(View.VISIBLE);
								layout_city.setVisibility(View.GONE);
								AreaAdapter adapter = new AreaAdapter();
								listview_data.setAdapter(adapter);
							} else {
								// The loading dialog is shown before the request, and both
								// callbacks stop it.
								if (dialog_loading != null) {
									dialog_loading.create().show();
								}

								ApiClient.getApiService().listStates(choiseCountry.id).enqueue(
										new BaseCallback<List<State>>() {
											@Override
											protected void onSuccess(Call<Result<List<State>>> call, List<State> data) {
												if (dialog_loading != null) {
													dialog_loading.DialogStop();
												}
												// choisrType only becomes 2 here when states came
												// back, but the handler sets it to 2 right after
												// enqueueing anyway.
												stateVec = data;

												if (stateVec != null
														&& stateVec
														.size() > 0) {
													choisrType = 2;
													listview_data
															.setVisibility(View.VISIBLE);
													layout_city
															.setVisibility(View.GONE);
													AreaAdapter adapter = new AreaAdapter();
													listview_data
															.setAdapter(adapter);
												} else {
													listview_data
															.setVisibility(View.GONE);
												}
											}

											// On failure the state row is hidden as well as the
											// list, so the user can no longer open states for this
											// country from this row.
											@Override
											protected void onFail(Call<Result<List<State>>> call, @Nullable Throwable t, @Nullable Response<Result<List<State>>> response) {
												if (dialog_loading != null) {
													dialog_loading.DialogStop();
												}
												layout_state
														.setVisibility(View.GONE);
												listview_data
														.setVisibility(View.GONE);
											}
										});
							}
						} else {
							// Collapsing the state list brings the city row back.
							layout_city.setVisibility(View.VISIBLE);
							listview_data.setVisibility(View.GONE);
						}
					} else {
						// Reached when the list was showing another level; it does the same load
						// or reuse as above without the toggle.
						if (stateVec != null && stateVec.size() > 0) {
							listview_data.setVisibility(View.VISIBLE);
							layout_city.setVisibility(View.GONE);
							AreaAdapter adapter = new AreaAdapter();
							listview_data.setAdapter(adapter);
						} else {
							if (dialog_loading != null) {
								dialog_loading.create().show();
							}

							ApiClient.getApiService().listStates(choiseCountry.id).enqueue(
									new BaseCallback<List<State>>() {
										@Override
										protected void onSuccess(Call<Result<List<State>>> call, List<State> data) {
											if (dialog_loading != null) {
												dialog_loading.DialogStop();
											}
											stateVec = data;

											if (stateVec != null
													&& stateVec.size() > 0) {
												choisrType = 2;
												listview_data
														.setVisibility(View.VISIBLE);
												layout_city
														.setVisibility(View.GONE);
												AreaAdapter adapter = new AreaAdapter();
												listview_data
														.setAdapter(adapter);
											} else {
												listview_data
														.setVisibility(View.GONE);
											}

										}

										@Override
										protected void onFail(Call<Result<List<State>>> call, @Nullable Throwable t, @Nullable Response<Result<List<State>>> response) {
											if (dialog_loading != null) {
												dialog_loading.DialogStop();
											}
											layout_state
													.setVisibility(View.GONE);
											listview_data
													.setVisibility(View.GONE);
										}
									});
						}
					}

					// Set synchronously before any response arrives; while stateVec is still null,
					// getCount returns 0 for this mode, so a redraw made in the meantime shows no
					// rows.
					choisrType = 2;
				}
			});

			// The city header needs a picked state because cities are requested by choiseState.id;
			// unlike the other headers it changes no other row's visibility.
			layout_city.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (choiseState == null)
						return;

					if (choisrType == 3) {
						if (listview_data.getVisibility() == View.GONE) {
							if (cityVec != null && cityVec.size() > 0) {
								listview_data.setVisibility(View.VISIBLE);
								AreaAdapter adapter = new AreaAdapter();
								listview_data.setAdapter(adapter);
							} else {
								if (dialog_loading != null) {
									dialog_loading.create().show();
								}

								ApiClient.getApiService().listCities(choiseState.id).enqueue(
										new BaseCallback<List<City>>() {
											@Override
											protected void onSuccess(Call<Result<List<City>>> call, List<City> data) {
												if (dialog_loading != null) {
													dialog_loading.DialogStop();
												}
												cityVec = data;
												if (cityVec != null
														&& cityVec
														.size() > 0) {
													choisrType = 3;
													listview_data
															.setVisibility(View.VISIBLE);
													AreaAdapter adapter = new AreaAdapter();
													listview_data
															.setAdapter(adapter);
												} else {
													listview_data
															.setVisibility(View.GONE);
												}
											}

											// Unlike the state case, a failed city load hides only
											// the list and keeps the city row.
											@Override
											protected void onFail(Call<Result<List<City>>> call, @Nullable Throwable t, @Nullable Response<Result<List<City>>> response) {
												if (dialog_loading != null) {
													dialog_loading.DialogStop();
												}
												listview_data
														.setVisibility(View.GONE);
											}
										});
							}
						} else {
							// A second tap on the city header while cities are listed collapses
							// the list.
							listview_data.setVisibility(View.GONE);
						}
					} else {
						if (cityVec != null && cityVec.size() > 0) {
							listview_data.setVisibility(View.VISIBLE);
							AreaAdapter adapter = new AreaAdapter();
							listview_data.setAdapter(adapter);
						} else {
							if (dialog_loading != null) {
								dialog_loading.create().show();
							}

							ApiClient.getApiService().listCities(choiseState.id).enqueue(
									new BaseCallback<List<City>>() {
										@Override
										protected void onSuccess(Call<Result<List<City>>> call, List<City> data) {
											if (dialog_loading != null) {
												dialog_loading.DialogStop();
											}
											cityVec = data;
											if (cityVec != null
													&& cityVec.size() > 0) {
												choisrType = 3;
												listview_data
														.setVisibility(View.VISIBLE);
												AreaAdapter adapter = new AreaAdapter();
												listview_data
														.setAdapter(adapter);
											} else {
												listview_data
														.setVisibility(View.GONE);
											}
										}

										@Override
										protected void onFail(Call<Result<List<City>>> call, @Nullable Throwable t, @Nullable Response<Result<List<City>>> response) {
											if (dialog_loading != null) {
												dialog_loading.DialogStop();
											}
											listview_data
													.setVisibility(View.GONE);
										}
									});
						}
					}

					// Same pending-request rule as the state header: cityVec stays null until data
					// arrives, so the adapter counts 0 rows for this mode.
					choisrType = 3;
				}
			});

			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * Reads the shared Builder fields on every call instead of holding its own data, which is
		 * why each list switch sets a fresh AreaAdapter and why choisrType must match the list it
		 * points at.
		 */
		public class AreaAdapter extends BaseAdapter {
			private LayoutInflater _mInflater = LayoutInflater.from(mContext);

			/**
			 * The country mode reads countryVec without a null check, relying on the country
			 * header to load it before this mode is entered; an unknown mode gives 0 rows.
			 */
			public int getCount() {
				int lenth = 0;
				if (choisrType == 1) {
					lenth = countryVec.size();
				} else if (choisrType == 2) {
					if (stateVec != null)
						lenth = stateVec.size();
				} else if (choisrType == 3) {
					if (cityVec != null)
						lenth = cityVec.size();
				}

				return lenth;
			}

			/**
			 * Returns the position rather than a model, so rows get their data from the cached
			 * lists inside getView.
			 */
			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(final int position, View convertView,
					ViewGroup parent) {
				// Inflates a new row on every call and never reuses convertView.
				View view = _mInflater.inflate(R.layout.item_area, null);

				RelativeLayout layout_item = (RelativeLayout) view
						.findViewById(R.id.layout_item);
				TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
				ImageView img_check = (ImageView) view
						.findViewById(R.id.img_check);

				if (choisrType == 1) {
					final Country model = countryVec.get(position);

					tv_name.setText(model.name);
					// Colours and the check mark change only when a country is already picked;
					// otherwise the row keeps the look from its layout.
					if (choiseCountry != null) {
						if (choiseCountry.id.equals(model.id)) {
							tv_name.setTextColor(mContext.getResources().getColor(R.color.textcolor_blue));
							img_check.setVisibility(View.VISIBLE);
						} else {
							tv_name.setTextColor(mContext.getResources().getColor(R.color.textcolor_black));
							img_check.setVisibility(View.GONE);
						}
					}

					layout_item.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							choiseCountry = model;
							// Picking a different country drops the cached states and cities and
							// the state and city picks, so they are fetched again for the new
							// country; picking the same country again keeps them.
							if (!tempCountryId.equals(choiseCountry.id)) {
								tempCountryId = choiseCountry.id;

								stateVec = null;
								cityVec = null;
								choiseState = null;
								choiseCity = null;
								tv_state.setText("");
								tv_city.setText("");
							}
							tv_country.setText(choiseCountry.name);

							// Shows the state row and hides the city row, and keeps the list open
							// so the states can replace the countries in it.
							layout_state.setVisibility(View.VISIBLE);
							layout_city.setVisibility(View.GONE);
							listview_data.setVisibility(View.VISIBLE);
							// stateVec can only hold entries here when the same country was picked
							// again, since any change cleared it just above.
							if (stateVec != null && stateVec.size() > 0) {
								choisrType = 2;
								AreaAdapter adapter = new AreaAdapter();
								listview_data.setAdapter(adapter);
							} else {
								if (dialog_loading != null) {
									dialog_loading.create().show();
								}

								ApiClient.getApiService().listStates(choiseCountry.id).enqueue(
										new BaseCallback<List<State>>() {
											@Override
											protected void onSuccess(Call<Result<List<State>>> call, List<State> data) {
												if (dialog_loading != null) {
													dialog_loading.DialogStop();
												}
												stateVec = data;

												if (stateVec != null
														&& stateVec
														.size() > 0) {
													choisrType = 2;
													AreaAdapter adapter = new AreaAdapter();
													listview_data
															.setAdapter(adapter);
												} else {
													layout_state
															.setVisibility(View.GONE);
													listview_data
															.setVisibility(View.GONE);
												}
											}

											@Override
											protected void onFail(Call<Result<List<State>>> call, @Nullable Throwable t, @Nullable Response<Result<List<State>>> response) {
												if (dialog_loading != null) {
													dialog_loading.DialogStop();
												}
												layout_state
														.setVisibility(View.GONE);
												listview_data
														.setVisibility(View.GONE);
											}
										});
							}
						}
					});
				} else if (choisrType == 2) {
					final State model = stateVec.get(position);

					tv_name.setText(model.name);
					if (choiseState != null) {
						if (choiseState.id.equals(model.id)) {
							tv_name.setTextColor(mContext.getResources().getColor(R.color.textcolor_blue));
							img_check.setVisibility(View.VISIBLE);
						} else {
							tv_name.setTextColor(mContext.getResources().getColor(R.color.textcolor_black));
							img_check.setVisibility(View.GONE);
						}
					}

					layout_item.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							choiseState = model;
							// Picking a different state drops the cached cities and city pick so
							// they are fetched for the new state.
							if (!tempStateId.equals(choiseState.id)) {
								tempStateId = choiseState.id;

								cityVec = null;
								choiseCity = null;
								tv_city.setText("");
							}
							tv_state.setText(choiseState.name);

							// Shows the city row and keeps the list open for the cities.
							layout_city.setVisibility(View.VISIBLE);
							listview_data.setVisibility(View.VISIBLE);
							if (cityVec != null && cityVec.size() > 0) {
								choisrType = 3;
								AreaAdapter adapter = new AreaAdapter();
								listview_data.setAdapter(adapter);
							} else {
								if (dialog_loading != null) {
									dialog_loading.create().show();
								}

								ApiClient.getApiService().listCities(choiseState.id).enqueue(
										new BaseCallback<List<City>>() {
											@Override
											protected void onSuccess(Call<Result<List<City>>> call, List<City> data) {
												if (dialog_loading != null) {
													dialog_loading.DialogStop();
												}
												cityVec = data;
												if (cityVec != null
														&& cityVec.size() > 0) {
													choisrType = 3;
													AreaAdapter adapter = new AreaAdapter();
													listview_data
															.setAdapter(adapter);
												} else {
													// No cities for this state hides the city row and
													// the list, and save then accepts the state without
													// a city.
													layout_city.setVisibility(View.GONE);
													listview_data.setVisibility(View.GONE);
												}
											}

											@Override
											protected void onFail(Call<Result<List<City>>> call, @Nullable Throwable t, @Nullable Response<Result<List<City>>> response) {
												if (dialog_loading != null) {
													dialog_loading.DialogStop();
												}
												layout_city
														.setVisibility(View.GONE);
												listview_data
														.setVisibility(View.GONE);
											}
										});
							}
						}
					});
				} else if (choisrType == 3) {
					final City model = cityVec.get(position);

					tv_name.setText(model.name);
					if (choiseCity != null) {
						if (choiseCity.id.equals(model.id)) {
							tv_name.setTextColor(mContext.getResources().getColor(R.color.textcolor_blue));
							img_check.setVisibility(View.VISIBLE);
						} else {
							tv_name.setTextColor(mContext.getResources().getColor(R.color.textcolor_black));
							img_check.setVisibility(View.GONE);
						}
					}

					layout_item.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (type == 1) {// in this mode only VIP users may pick a city
								// A missing or zero "is_vip" value shows an upgrade prompt, closes
								// the area dialog and leaves the city unpicked.
								if (sp.getInt("is_vip", 0) == 0) {
									Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
									builder.setCannel(true);
									builder.setMessage(mContext.getResources().getString(R.string.choise_city_vip_tip));
									builder.setPositiveButton(mContext.getResources().getString(R.string.upgrade), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Opens the VIP purchase screen only when MarketUtils
											// reports Google Play support, and otherwise shows a
											// payment tip.
											if(MarketUtils.CheckSupportGooglePlay(mContext)){
												Intent intent = new Intent();
												intent.setClass(mContext, ActivityPayVIP_New.class);
												mContext.startActivity(intent);
											}else{
												Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
												builder.setCannel(true);
												builder.setMessage(mContext.getResources().getString(R.string.zhifu_tip));
												builder.setPositiveButton(mContext.getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
												builder.create().show();
											}
											// Here dialog is the callback's DialogInterface
											// parameter, so this closes the upgrade prompt, not
											// the area dialog.
											dialog.dismiss();
										}
									});
									builder.setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									builder.create().show();
									
									// Here dialog is the Builder's Dialog_ChoiseArea field, so the
									// area dialog closes as the prompt appears.
									dialog.dismiss();
									return;
								}
							}

							// City is the last level, so picking one clears nothing and keeps the
							// city list open.
							choiseCity = model;
							// Only records the id; no child data depends on the city.
							if (!tempCityId.equals(choiseCity.id)) {
								tempCityId = choiseCity.id;
							}

							tv_city.setText(choiseCity.name);
							// Redraws the rows so the check mark and blue text move to the city
							// just picked.
							notifyDataSetChanged();
						}
					});
				}

				return view;
			}

		}

	}

}

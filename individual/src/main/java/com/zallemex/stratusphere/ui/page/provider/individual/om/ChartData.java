/*
 * A chart series holding an ID, legend, rows of [key, value] cells, a unit and a colour, whose
 * text and values are localized from a resource bundle. setValues copies fields from another
 * instance: all of them for the copy constructor and clone, or only the non-null ones for
 * override. overrideI18NValues first resolves legend, colour and unit through a chain of key
 * prefixes. Then, when the bundle defines a number or date format, it rewrites every row in place:
 * numeric values are reformatted and parsed back to Double, and the first cell becomes formatted
 * text. The ID and dateTruncUnit are excluded from JSON.
 */
package com.zallemex.stratusphere.ui.page.provider.individual.om;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;
import com.liquidwarelabs.objectbase.AbstractI18NOverrideable;
import com.liquidwarelabs.objectbase.Overridable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ChartData extends AbstractI18NOverrideable implements Overridable<ChartData>,Cloneable {
	@JsonIgnore
	private String id;
	private String legend;
	private List<List<Serializable>> data;
	private String unit;
	private String color;
	
	/**
	 * Chooses the date format key, so "day" looks up dateFormat.day and null looks up
	 * dateFormat.default. As a transient field it is skipped by Java serialization and by Gson's
	 * defaults.
	 */
	@JsonIgnore
	private transient String dateTruncUnit;
	
	public ChartData() {
	}
	
	public ChartData(ChartData chartData) {
		setValues(chartData,true);
	}
	
	public ChartData(String id, List<List<Serializable>> data)  {
		this.id = id;
		// Only the outer list is copied; the row lists themselves are shared with the caller.
		this.data = data != null ? new ArrayList<>(data) : null;
	}
	
	
	public String getDateTruncUnit()  {
		return this.dateTruncUnit;
	}
	public void setDateTruncUnit(String dateTruncUnit)  {
		this.dateTruncUnit = dateTruncUnit;
	}
	
	
	public String getId() {
		return this.id;
	}
	public void setId(String id)  {
		this.id = id;
	}
	
	public String getUnit() {
		return this.unit;
	}
	public void setUnit(String unit)  {
		this.unit = unit;
	}
	
	public String getColor() {
		return this.color;
	}
	public void setColor(String color)  {
		this.color = color;
	}
	
	public String getLegend()  {
		return this.legend;
	}
	public void setLegend(String legend)  {
		this.legend = legend;
	}
	
	public List<List<Serializable>> getData()  {
		return this.data;
	}
	public void setData(List<List<Serializable>> chartData) {
		this.data = chartData;
	}
	
	/**
	 * With overrideAll set, nulls are copied too; without it, a null field in chartData keeps this
	 * object's current value.
	 */
	private void setValues(ChartData chartData,boolean overrideAll)  {
		if(chartData.getId() != null || overrideAll) setId(chartData.getId());
		if(chartData.getLegend() != null || overrideAll) setLegend(chartData.getLegend());
		// The copied list still shares its row lists, and overrideI18NValues rewrites rows in
		// place, so localizing a clone also changes the rows of the instance it was cloned from.
		if(chartData.getData() != null || overrideAll) setData(chartData.getData() != null ? new ArrayList<>(chartData.getData()) : null);
		if(chartData.getUnit() != null || overrideAll) setUnit(chartData.getUnit());
		if(chartData.getColor() != null || overrideAll) setColor(chartData.getColor());
		if(chartData.getDateTruncUnit() != null || overrideAll) setDateTruncUnit(chartData.getDateTruncUnit());
	}
	
	@SuppressWarnings("all")
	@Override
	public ChartData clone() {
		ChartData chartData = new ChartData();
		chartData.setValues(this, true);
		return chartData;
	}
	
	@Override
	public void override(ChartData chartData) {
		setValues(chartData,false);
	}
	
	public void overrideI18NValues(String keyPrefix, ResourceBundle bundle) throws MissingResourceException {
		String chartKeyPrefix = keyPrefix != null ? keyPrefix +"."+getId() : getId();
		// With a null keyPrefix and ID "cpu", the candidates are cpu, ChartData.cpu, ChartData,
		// common.cpu and common; null or empty entries are filtered out.
		List<String> prefixes = Lists.newArrayList(chartKeyPrefix,"ChartData." + getId(),"ChartData","common."+getId(),"common").stream().filter(p -> StringUtils.isNotEmpty(p)).collect(Collectors.toList());
		
		// Each field's current value is the fallback when no key matches. Legend is resolved
		// first, and the colour and unit keys below are built from the already localized legend,
		// so reordering these lines changes which keys are searched.
		this.setLegend(searchKeys(bundle, super.getUniqueKeys(prefixes, Lists.newArrayList(StringUtils.isNotEmpty(this.getLegend()) ? "legend."+this.getLegend() : null,"legend") ),getLegend()));
		this.setColor(searchKeys(bundle, super.getUniqueKeys(prefixes, Lists.newArrayList(StringUtils.isNotEmpty(this.getLegend()) ? "color."+this.getLegend() : null,"color") ),getColor()));
		this.setUnit(searchKeys(bundle, super.getUniqueKeys(prefixes, Lists.newArrayList(StringUtils.isNotEmpty(this.getLegend()) ? "unit."+this.getLegend() : null,"unit") ),getUnit()));
		
		//If this chart has data, handle unit replacement / formatting
		if(this.getData() != null)  {
			if(this.getLog().isTraceEnabled()) this.getLog().trace("Will format dates based on dateTruncUnit {}",dateTruncUnit);
			
			String dateFormat = this.searchKeys(bundle, super.getUniqueKeys(prefixes, Lists.newArrayList("dateFormat." + (dateTruncUnit != null ? dateTruncUnit : "default"))), null);
			String numberFormat = this.searchKeys(bundle, super.getUniqueKeys(prefixes, Lists.newArrayList("numFormat")), null);
			
			if(numberFormat != null || dateFormat != null) {
				// Each '%' in the date format gets one argument, all holding the same cell value;
				// for example, "%tY-%tm" receives the epoch value twice.
				final int parameterCount = dateFormat != null ? StringUtils.countMatches(dateFormat,"%") : 0;
				// Any "%t" conversion marks the format as date-based, which requires a numeric
				// first cell.
				final boolean isDateConversion = dateFormat != null && dateFormat.indexOf("%t") >= 0;
				
				StringBuilder sb = null;
				Formatter formatter = null;
				Object[] formatterValues = null;
				for(List<Serializable> row : getData())  {
					
					if(this.getLog().isTraceEnabled()) this.getLog().trace("I18N'ing row: {}",row);
					
					// Each row needs at least two cells, or get throws.
					final Serializable key = row.get(0);
					final Serializable value = row.get(1);
					
					// The instanceof test already rejects null, so a null value stays unformatted.
					if(numberFormat != null  && value != null && value instanceof Number) {						
						sb = new StringBuilder();
						// The root locale keeps a decimal point, so the text parses back whatever the
						// bundle's locale.
						formatter = new Formatter(sb, Locale.ROOT);
						
						formatter.format(numberFormat, value);
						
						if(this.getLog().isTraceEnabled()) this.getLog().trace("Formatted value is {}",sb);
						
						// The number format has to produce text that Double.parseDouble accepts,
						// or this throws.
						row.set(1, Double.parseDouble(sb.toString()));
					}
					if(dateFormat != null)  {						
						sb = new StringBuilder();						
						formatter = new Formatter(sb, bundle.getLocale());						
						final Serializable timeEpochMs = row.get(0);
						
						// Under a date format, a first cell that is neither null nor a Number
						// stops localization with an exception. A null cell is passed to the
						// formatter as null.
						if(isDateConversion && timeEpochMs != null && !(timeEpochMs instanceof Number)) throw new IllegalArgumentException("Format is date-related, value "+timeEpochMs + " is invalid");
						
						if(this.getLog().isTraceEnabled()) this.getLog().trace("Parameter count is {}, is-date {}",parameterCount,isDateConversion);
						
						formatterValues = new Object[parameterCount];
						
						if(isDateConversion && timeEpochMs != null)  {
							// Numbers are widened to long because %t conversions reject an Integer
							// but accept a long of epoch milliseconds.
							Arrays.fill(formatterValues,((Number)timeEpochMs).longValue());
						} else  {
							Arrays.fill(formatterValues,timeEpochMs);
						}
						
						formatter.format(dateFormat, formatterValues);
					
						if(this.getLog().isTraceEnabled()) this.getLog().trace("Formatted date is {}",sb);
						
						// After this, the first cell is a String, so running a date-conversion
						// format again on the same rows throws at the check above.
						row.set(0,sb.toString());
					}
				}
			}
		}
	}
}

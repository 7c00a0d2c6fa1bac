var passwordLevels=[{name:"weak",minLength:6,minBits:28},{name:"medium",minLength:8,minBits:40},{name:"strong",minLength:10,minBits:60}];
function passwordBits(p){var l=0,u=0,d=0,s=0,o=0,n=0;for(var i=0;i<p.length;i++){var c=p.charCodeAt(i);
if(c>=97&&c<=122)l=26;else if(c>=65&&c<=90)u=26;else if(c>=48&&c<=57)d=10;else if(c>32&&c<127)s=33;else o=100;
if(i==0||Math.abs(c-p.charCodeAt(i-1))>1)n++;}var pool=l+u+d+s+o;return pool==0?0:n*Math.log(pool)/Math.log(2);}
function passwordLevel(p){var b=passwordBits(p),r="";passwordLevels.forEach(function(x){if(p.length>=x.minLength&&b>=x.minBits)r=x.name;});return r;}

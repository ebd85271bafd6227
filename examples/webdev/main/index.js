console.log('tenant main');
